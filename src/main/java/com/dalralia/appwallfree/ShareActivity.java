/*
 * Offers four ways to pass on the saved grid image, appwall.jpg in the external storage root. Mail
 * opens a send chooser with the file attached, and the file button only shows a message. Facebook
 * and Twitter each start a task that uploads the file through HTTPUploader, takes an id from the
 * reply and opens the service's share page in a view intent, or shows an error toast. The last
 * task of each kind is kept so onDestroy can cancel it and close its dialog.
 */
package com.dalralia.appwallfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;

public class ShareActivity extends Activity implements View.OnClickListener {

    private Button btnShareByFB, btnShareByMail, btnShareByFile, btnShareByTwitter;
    /**
     * A second click replaces the reference, so onDestroy cancels only the latest task of each
     * kind.
     */
    private FacebookShareTask fbTask;
    private TwitterShareTask twitterTask;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        btnShareByMail = (Button) findViewById(R.id.btnShareByMail);
        btnShareByMail.setOnClickListener(this);

        btnShareByFile = (Button) findViewById(R.id.btnShareByFile);
        btnShareByFile.setOnClickListener(this);

        btnShareByFB = (Button) findViewById(R.id.btnShareByFacebook);
        btnShareByFB.setOnClickListener(this);

        btnShareByTwitter = (Button) findViewById(R.id.btnShareByTwitter);
        btnShareByTwitter.setOnClickListener(this);

    }

    /**
     * An upload still running would show its result in this destroyed screen, so it ends here
     * with its dialog.
     */
    @Override
    protected void onDestroy() {
        if (fbTask != null) {
            fbTask.cancel(false);
            fbTask.mDialog.dismiss();
        }
        if (twitterTask != null) {
            twitterTask.cancel(false);
            // mDialog is set in onPreExecute, which execute() runs right away on the UI thread, so
            // it is not null once the task is stored.
            twitterTask.mDialog.dismiss();
        }
        super.onDestroy();
    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnShareByMail:
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_SUBJECT, "Check out my AppWall :)");
                i.putExtra(Intent.EXTRA_TEXT, "See my AppWall in the mail attachment.");
                // The attachment is a plain file URI; the receiving app opens the path directly.
                i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "appwall.jpg")));
                // The MIME type decides which apps the chooser offers.
                i.setType("text/plain");
                startActivity(Intent.createChooser(i, "Share AppWall by mail:"));
                break;
            case R.id.btnShareByFile:
                // Only a message is shown; it names the same appwall.jpg that the other buttons
                // read.
                Toast.makeText(this, "Saved 'appwall.jpg' to SD-Card.", Toast.LENGTH_SHORT).show();
                break;
            case R.id.btnShareByFacebook:
                fbTask = new FacebookShareTask(this);
                fbTask.execute();
                break;
            case R.id.btnShareByTwitter:
                twitterTask = new TwitterShareTask(this);
                twitterTask.execute();
                break;
        }
    }

    /**
     * Runs the upload off the UI thread and opens the Facebook share page for the returned link.
     */
    private class FacebookShareTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog mDialog = null;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes writes from the
         * background step visible to onPostExecute.
         */
        private boolean uploadSucceded = false;
        /**
         * The id from the server reply is appended once, after a successful upload.
         */
        private String urlToShare = "http://share.example/appwall/?id=";
        private Context mContext;

        public FacebookShareTask(Context c) {
            this.mContext = c;
        }

        @Override
        protected void onPreExecute() {
            // The true argument makes the bar indeterminate, a spinner with no progress value.
            mDialog = ProgressDialog.show(mContext, "Share via Facebook", "Preparing. Please wait...", true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                String response = HTTPUploader.upload("http://share.example/appwall/upload.php", new File(Environment.getExternalStorageDirectory(), "appwall.jpg"), "appwall.jpg");
                // A reply counts as a success only if it starts with "0" and is at least 38
                // characters long. replace then removes every "0" followed by a tab, not just the
                // leading one, and trim drops surrounding whitespace. For example, "0", a tab and
                // 36 more characters make exactly 38, and those 36 characters become the id.
                if (response != null && response.startsWith("0") && response.length() >= 38) {
                    uploadSucceded = true;
                    urlToShare += response.replace("0\t", "").trim();
                }

            }
            catch (Exception e) {
                // String.valueOf turns a null message into the text "null". Any exception leaves
                // uploadSucceded false, so the error toast follows.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            return null;

        }

        protected void onPostExecute(Void result) {
            mDialog.dismiss();
            if (uploadSucceded) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                String url = "http://www.facebook.com/share.php?u=<Url>";
                viewIntent.setData(Uri.parse(url.replace("<Url>", URLEncoder.encode(urlToShare))));
                startActivity(viewIntent);

            }
            else
                Toast.makeText(mContext, "An error appeared. Your AppWall could not be prepared for facebook sharing.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Same upload and reply check as FacebookShareTask, but it opens Twitter's share page with a
     * fixed text.
     */
    private class TwitterShareTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog mDialog = null;
        private boolean uploadSucceded = false;
        private String urlToShare = "http://share.example/appwall/?id=";
        private Context mContext;

        public TwitterShareTask(Context c) {
            this.mContext = c;
        }

        @Override
        protected void onPreExecute() {
            mDialog = ProgressDialog.show(mContext, "Share via Twitter", "Preparing. Please wait...", true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                String response = HTTPUploader.upload("http://share.example/appwall/upload.php", new File(Environment.getExternalStorageDirectory(), "appwall.jpg"), "appwall.jpg");
                if (response != null && response.startsWith("0") && response.length() >= 38) {
                    uploadSucceded = true;
                    urlToShare += response.replace("0\t", "").trim();
                }

            }
            catch (Exception e) {
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            return null;

        }

        protected void onPostExecute(Void result) {
            mDialog.dismiss();
            if (uploadSucceded) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                String url = "http://twitter.com/share?count=none&text=<Text>&url=<Url>";
                // URLEncoder turns spaces into '+' and '#' into %23, giving
                // "This+is+my+%23AppWall".
                url = url.replace("<Text>", URLEncoder.encode("This is my #AppWall"));
                // The placeholders are filled one after the other; count=none stays in the query
                // as written.
                viewIntent.setData(Uri.parse(url.replace("<Url>", URLEncoder.encode(urlToShare))));
                startActivity(viewIntent);
            }
            else
                Toast.makeText(mContext, "An error appeared. Your AppWall could not be prepared for twitter sharing.", Toast.LENGTH_LONG).show();
        }

    }
}
