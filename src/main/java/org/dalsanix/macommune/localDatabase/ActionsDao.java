/*
 * Stores development actions in a local SQLite table named Actions and reads them back. A caller
 * builds the object with a Context and must call open() before any insert, delete, select or
 * update, since every data method goes through the database handle that open() sets.
 * DatabaseHelper creates the table the first time the database file is opened, and drops and
 * rebuilds it when DATABASE_VERSION changes. ajouter and maj map the same fourteen fields of an
 * ActionDeveloppement onto the same columns, so a new field must be added to both and to the
 * CREATE statement.
 */
package org.dalsanix.macommune.localDatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.dalsanix.macommune.models.ActionDeveloppement;

public class ActionsDao {

    private static final String TAG = "ActionsDao";
    // TABLE et variables
    public static final String ACTION_TABLE_NAME =  "Actions" ;

    public static final String ACTION_ID = "_id" ;
    public static final String ACTION_TITLE = "title";
    public static final String ACTION_DESCRIPTION = "description";
    public static final String ACTION_BUDGET = "budget";
    public static final String ACTION_LOCALISATION = "localisation";
    public static final String ACTION_EXERCICE = "exercice";
    public static final String ACTION_FINANCEMENT = "sourcefinancement";
    public static final String ACTION_DATESUIVI = "datesuivi";
    public static final String ACTION_IMAGE = "image";
    public static final String ACTION_NAME = "name";
    public static final String ACTION_DATE = "date";
    public static final String ACTION_AVANCEMENT = "avancement";
    public static final String ACTION_IDCAT = "idcat";
    public static final String ACTION_IDARR = "idArr";
    public static final String ACTION_NBRELIKES = "nbreLikes";

    /**
     * _id is assigned by SQLite. Only datesuivi, image, date and avancement may be null; a null in
     * any other column violates NOT NULL, which makes insert return -1.
     */
    public static String ACTION_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " +
            ACTION_TABLE_NAME + " ("+
            ACTION_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, " +
            ACTION_TITLE +" TEXT NOT NULL, " +
            ACTION_DESCRIPTION +" TEXT NOT NULL, " +
            ACTION_BUDGET +" TEXT NOT NULL, " +
            ACTION_LOCALISATION +" TEXT NOT NULL, " +
            ACTION_EXERCICE +" TEXT NOT NULL, " +
            ACTION_FINANCEMENT +" TEXT NOT NULL, " +
            ACTION_DATESUIVI +" TEXT, " +
            ACTION_IMAGE+" TEXT, " +
            ACTION_NAME+" TEXT NOT NULL, " +
            ACTION_DATE+" TEXT, " +
            ACTION_AVANCEMENT+" TEXT, " +
            ACTION_IDCAT+" INTEGER NOT NULL, " +
            ACTION_IDARR+" INTEGER NOT NULL, " +
            ACTION_NBRELIKES+" INTEGER NOT NULL);";


    // Vals de la BDD.
    private static final String DATABASE_NAME = "civitech";
    /**
     * Raising this value runs onUpgrade on the next open, which drops the table and deletes every
     * stored action.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Both handles stay null until open() runs, so calling a data method first throws
     * NullPointerException.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private final Context mCtx;


    /**
     * Creates the database file on first use and rebuilds the Actions table on a version change.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        public DatabaseHelper(Context contexte)
        {
            super(contexte, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            Log.w(TAG, ACTION_TABLE_CREATE);
            db.execSQL(ACTION_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // The table is dropped before onCreate so that CREATE TABLE IF NOT EXISTS builds it
            // with the current schema instead of keeping the old one.
            db.execSQL("DROP TABLE IF EXISTS " + ACTION_TABLE_NAME);
            onCreate(db);
        }
    }

    public ActionsDao(Context ctx)
    {
        this.mCtx = ctx;
    }

    /**
     * Initialisation de la connexion a la base de donnee.
     */

    public ActionsDao open()
    {
        // getWritableDatabase creates the file and runs onCreate the first time. Returning this
        // allows new ActionsDao(ctx).open() in one expression.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Fermeture de la connexion a la base de donnee.
     */
    public void close()
    {
        // close() does nothing if open() was never called.
        if (mDbHelper != null)
        {
            mDbHelper.close();
        }
    }

    /**
     * Returns the new row's _id as assigned by SQLite, or -1 when the insert fails. The id of the
     * passed object is not written.
     */
    public long ajouter(ActionDeveloppement entree)
    {
        ContentValues valeur = new ContentValues();
        valeur.put(ACTION_TITLE, entree.getTitle());
        valeur.put(ACTION_DESCRIPTION, entree.getDescription());
        valeur.put(ACTION_BUDGET, entree.getBudget());
        valeur.put(ACTION_LOCALISATION, entree.getLocalisation());
        valeur.put(ACTION_EXERCICE, entree.getExercice());
        valeur.put(ACTION_FINANCEMENT, entree.getSourcefinancement());
        valeur.put(ACTION_DATESUIVI, entree.getDate_suivi());
        valeur.put(ACTION_IMAGE, entree.getImage());
        valeur.put(ACTION_NAME, entree.getName());
        valeur.put(ACTION_DATE, entree.getDate());
        valeur.put(ACTION_AVANCEMENT, entree.getAvancement());
        valeur.put(ACTION_IDCAT, entree.getIdcat());
        valeur.put(ACTION_IDARR, entree.getIdArr());
        valeur.put(ACTION_NBRELIKES, entree.getNbreLikes());
        return mDb.insert(ACTION_TABLE_NAME, null, valeur);
    }


    public boolean supprimerTout()
    {
        // A null where clause removes all rows and returns how many were removed; the result is
        // true when at least one was, and false on an already empty table.
        int supprime = mDb.delete(ACTION_TABLE_NAME, null, null);
        Log.w(TAG, Integer.toString(supprime));
        return supprime > 0;
    }

    /**
     * The caller owns the returned Cursor and must close it. With no rows, moveToFirst returns
     * false and the Cursor holds nothing, so check getCount before reading.
     */
    public Cursor selectionnerTout()
    {
        String requete = "SELECT * FROM " + ACTION_TABLE_NAME;
        Cursor curseur = mDb.rawQuery(requete, null);
        if (curseur != null)
        {
            curseur.moveToFirst();
        }
        assert curseur != null;
        return curseur;
    }


    /**
     * The id is passed as a bound argument rather than concatenated; when no row has that _id
     * nothing is deleted and nothing reports it.
     */
    public void delUn(int id)
    {
        // ACTION_ID est le nom de la colonne des id
        mDb.delete(ACTION_TABLE_NAME, ACTION_ID + " = ?", new String[]{String.valueOf(id)});
    }

    public int somme()
    {
        String requete = "SELECT SUM(montant) FROM Entrees";
        Cursor curseur = mDb.rawQuery(requete, null);
        if (curseur != null)
        {
            curseur.moveToFirst();
        }
        assert curseur != null;
        int total = curseur.getInt(0);
        curseur.close();
        return total;
    }

    /**
     * Overwrites all fourteen columns of the row whose _id equals id; _id itself is kept. When no
     * row matches, nothing changes and the count returned by update is discarded.
     */
    public void maj(int id, ActionDeveloppement entree)
    {
        ContentValues valeur = new ContentValues();
        valeur.put(ACTION_TITLE, entree.getTitle());
        valeur.put(ACTION_DESCRIPTION, entree.getDescription());
        valeur.put(ACTION_BUDGET, entree.getBudget());
        valeur.put(ACTION_LOCALISATION, entree.getLocalisation());
        valeur.put(ACTION_EXERCICE, entree.getExercice());
        valeur.put(ACTION_FINANCEMENT, entree.getSourcefinancement());
        valeur.put(ACTION_DATESUIVI, entree.getDate_suivi());
        valeur.put(ACTION_IMAGE, entree.getImage());
        valeur.put(ACTION_NAME, entree.getName());
        valeur.put(ACTION_DATE, entree.getDate());
        valeur.put(ACTION_AVANCEMENT, entree.getAvancement());
        valeur.put(ACTION_IDCAT, entree.getIdcat());
        valeur.put(ACTION_IDARR, entree.getIdArr());
        valeur.put(ACTION_NBRELIKES, entree.getNbreLikes());
        mDb.update(ACTION_TABLE_NAME, valeur, ACTION_ID + " = ?", new String[]{String.valueOf(id)});
    }

}
