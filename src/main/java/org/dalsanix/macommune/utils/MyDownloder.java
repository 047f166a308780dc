/*
 * Downloads a file from a URL into a Ma_Commune folder on external storage while showing the
 * caller's ProgressDialog. telecharger starts a DownloadTask, which keeps the CPU awake and
 * streams the response to the file in 4096-byte chunks. It reports a percentage when the server
 * sends a length and finally shows any error text in a toast.
 */
package org.dalsanix.macommune.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyDownloder {
    /**
     * Computed once from the external storage root. The folder is not created here, so if it is
     * missing, FileOutputStream throws and that exception text becomes the error shown.
     */
    private String MA_COMMUNE_FOLDER = Environment.getExternalStorageDirectory()+ "/Ma_Commune" + "/";
    private ProgressDialog progressDialog;
    private String file;
    private Context mcontext;

    /**
     * file is only the name inside the folder. The dialog must be ready to show, because
     * onPreExecute shows it on the main thread.
     */
    public MyDownloder(ProgressDialog progressDialog, String file, Context context)
    {
        this.progressDialog = progressDialog;
        this.file = file;
        this.mcontext = context;
    }

    public void telecharger(String url)
    {
        final DownloadTask downloadTask = new DownloadTask(mcontext);
        downloadTask.execute(url);
    }

    /**
     * The result is null on success, which shows no toast. Otherwise it is error text, either the
     * HTTP response message or the exception string, which onPostExecute shows in a toast.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {

        private PowerManager.WakeLock wakeLock;

        public DownloadTask(Context context){
            // Overwrites the outer context, so the wake lock and the toast use the context given
            // to the task; telecharger passes the same one.
            MyDownloder.this.mcontext = context;
        }

        @Override

        protected String doInBackground(String... fileUrl){

            InputStream inputStream = null;
            OutputStream outputStream = null;
            HttpURLConnection urlConnection = null;

            try{
                URL url = new URL(fileUrl[0]);
                urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.connect();

                // Any status other than 200, including a redirect or 206, returns the server's
                // reason phrase as the error before the output file is opened.
                if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return urlConnection.getResponseMessage();
                }

                // getContentLength returns -1 when the length is unknown. That skips every
                // progress update below and leaves the dialog in the mode it started in.
                int fileLength = urlConnection.getContentLength();

                //input stream open a connection
                inputStream = urlConnection.getInputStream();

                //output stream save the file into location
                outputStream = new FileOutputStream(MA_COMMUNE_FOLDER + file);

                byte data[] = new byte[4096];
                long total = 0;
                int count;

                while((count = inputStream.read(data)) != -1){
                    //allow cancel download
                    if(isCancelled()){
                        // Returning here still runs the finally block, which closes both streams
                        // and disconnects.
                        inputStream.close();
                       return null;
                    }

                    total += count;

                    // update the progress bar
                    if(fileLength > 0) {
                        // total is a long, so total * 100 cannot overflow for files above about 21
                        // MB. For example, 4096 bytes of a 10000-byte file gives 409600 / 10000 =
                        // 40 percent.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    outputStream.write(data, 0, count);
                }
            } catch(Exception e) {
                return e.toString();
            } finally {
                try{
                    if(outputStream != null) {
                        outputStream.close();
                    }

                    if(inputStream != null){
                        inputStream.close();
                    }
                } catch (IOException ignored) {
                }

                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        //set wake lock or prevent the device from sleep while the file is downloading
        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            PowerManager pm = (PowerManager) mcontext.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while allowing the screen to turn off. It
            // is tagged with this class's name and released in onPostExecute.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();

            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress){
            super.onProgressUpdate(progress);
            //if we get the file size then we update the progress bar determinate value to int value

            progressDialog.setIndeterminate(false);
            // Progress values are whole percentages from doInBackground, so a maximum of 100 makes
            // the bar full at completion.
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            // Releases the lock acquired in onPreExecute. Both callbacks run on the main thread,
            // so the lock field is set before it is used here.
            wakeLock.release();
            progressDialog.dismiss();

            //Return result
           if (result != null) Toast.makeText(mcontext,result,Toast.LENGTH_LONG).show();

        }

    }


}
