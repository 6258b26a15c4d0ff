/*
 * Shows a dialog that runs either as a multi-page first-run tutorial or as a single changelog
 * page, picked by the constructor flag. In tutorial mode the next button steps a ViewFlipper
 * through pages: an optional Google account page, a system check page, a final page, and then
 * marks the tutorial as done. The account page builds one button per Google account on the device,
 * and a click fetches a Drive token on a worker thread. The system check tests Play Services on
 * the UI thread and root and BusyBox on a worker thread, posting each result back through a
 * Handler.
 */
package com.lantavan.DataSync.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.syncers.Connector;
import com.lantavan.DataSync.syncers.ListSyncer;
import com.lantavan.DataSync.utils.su.BusyBox;
import com.lantavan.DataSync.utils.su.SUProcess;

import java.util.Arrays;
import java.util.List;

class WelcomeActivity extends Dialog {
    /**
     * Host activity; used for preferences, animations and starting other activities, and as the
     * target of startActivityForResult when authorization needs the user.
     */
    private final Activity context;
    private LinearLayout lnGoogleAccounts;

    /**
     * True for the first-run tutorial and false for changelog-only mode; the constructor and
     * onCreate both branch on it.
     */
    private final boolean fullWelcome;
    /**
     * Index of the ViewFlipper child being shown; it only ever goes up, and each next click adds
     * one or two.
     */
    private int currentPage = 0;
    private TextView tvPlayResult;
    private TextView tvRootResult;
    private TextView tvBusyBoxResult;
    private TextView tvSystemResult;
    private ViewFlipper viewFlipper, buttonFlipper;
    private ImageButton btBrowser, btPlaystore, btRetry;
    private ImageButton btNext;
    /**
     * Account name taken from the clicked row's tag; connectToAccount reads it from its worker
     * thread.
     */
    private String selectedAccount;
    /**
     * Created lazily on the first connect attempt and reused after that, so a retry does not stack
     * a new progress dialog.
     */
    private ProgressDialog dialog;
    /**
     * Results of checkSystem, written from the worker thread and read by setSystemSanityResult
     * once its posted runnable runs on the UI thread.
     */
    private boolean play;
    private boolean rootBinary;
    private boolean rootAccess;
    private boolean busybox;

    /**
     * In tutorial mode the dialog cannot be cancelled by back or an outside touch, so the user has
     * to finish the page sequence; changelog mode keeps the default cancel behaviour.
     */
    public WelcomeActivity(Activity context, boolean fullWelcome) {
        super(context);
        this.context = context;
        this.fullWelcome = fullWelcome;
        if (fullWelcome) {
            setTitle("Welcome");
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        } else {
            setTitle("Changelog");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same layout serves both modes; later code relies on its flipper child order (0
        // intro, 1 account or changelog, 2 system status, then later pages).
        setContentView(R.layout.activity_tutorial);

        tvRootResult = (TextView) findViewById(R.id.tvRootResult);
        tvBusyBoxResult = (TextView) findViewById(R.id.tvBusyBoxResult);
        tvPlayResult = (TextView) findViewById(R.id.tvPlayResult);
        tvSystemResult = (TextView) findViewById(R.id.tvSystemResult);
        lnGoogleAccounts = (LinearLayout) findViewById(R.id.lnGoogleAccounts);

        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        buttonFlipper = (ViewFlipper) findViewById(R.id.buttonFlipper);
        // Only the button flipper gets fade animations here; the page flipper's animations are set
        // when the first next click happens.
        buttonFlipper.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        buttonFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));

        //action Buttons
        btRetry = (ImageButton) findViewById(R.id.button_retry);
        btRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the whole system check again, which repaints all result texts and the
                // action button.
                checkSystem();
            }
        });
        btPlaystore = (ImageButton) findViewById(R.id.button_playstore);
        btPlaystore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens a store listing through a market URI and then closes the dialog without
                // marking the tutorial as completed.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=stericson.busybox")));
                dismiss();

            }
        });
        btBrowser = (ImageButton) findViewById(R.id.button_browser);
        btBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String url = "http://www.androidauthority.com/rooting-for-dummies-a-beginners-guide-to-root-your-android-phone-or-tablet-10915/";
                // Opens the help page in a browser and dismisses the dialog; tutorialCompleted is
                // left unset.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                context.startActivity(i);
                dismiss();

            }
        });

        btNext = (ImageButton) findViewById(R.id.button_next);
        btNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In changelog mode next simply closes the dialog, since only one page is shown.
                if (!fullWelcome) {
                    dismiss();
                } else {
                    currentPage++;

                    // Example: if none of the Dropbox, Box or FTP flags is set, the first click
                    // moves currentPage from 0 to 2, so the account page is skipped and the system
                    // status page shows straight away.
                    if (currentPage == 1) {
                        //transition, show account screen
                        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.flipper_next_out));
                        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.flipper_next_in));

                        //No account grants -> skip choose account transition
                        if (Global.dropboxLinked || Global.boxLinked|| Global.ftpLinked) {
                        } else {
                            // Extra increment that skips the account page; checkSystem runs here
                            // because the branch for page 2 is not reached on this click.
                            currentPage++;
                            //System Status transition
                            checkSystem();
                        }

                    } else if (currentPage == 2) {
                        //System Status transition
                        checkSystem();
                    } else if (currentPage == 3) {
                        //change button icon
                        btNext.setImageResource(R.drawable.ab_ok);
                    } else if (currentPage == 4) {
                        //save to preferences
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        // commit writes synchronously, so MainActivity.getPreferences on the next
                        // line sees tutorialCompleted as true.
                        prefs.edit().putBoolean("tutorialCompleted", true).commit();
                        MainActivity.getPreferences(context);
                        //close dialog
                        dismiss();

                    }
                    // Runs for every tutorial click, including the one that has just dismissed the
                    // dialog.
                    viewFlipper.setDisplayedChild(currentPage);
                }

            }

        });

        CheckBox ckShowChangelog = (CheckBox) findViewById(R.id.ckShowChangelog);
        if (fullWelcome) {
            ckShowChangelog.setVisibility(View.GONE);
        } else {
            // The checkbox mirrors Global.showChangelog, and each toggle updates both the global
            // and the stored preference at once.
            ckShowChangelog.setChecked(Global.showChangelog);
            ckShowChangelog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Global.showChangelog = isChecked;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("showChangelog", Global.showChangelog);
                    edit.commit();

                }
            });
        }

        //initialise view depending on setting
        if (!fullWelcome) {
            // Changelog mode jumps straight to child 1 and shows the OK icon, because the next
            // click will close the dialog.
            viewFlipper.setDisplayedChild(1);
            btNext.setImageResource(R.drawable.ab_ok);
        } else
            getAccountNames();

        //Update Version Code
        try {

            // Records the installed versionCode under lastVersionCode for the package named here;
            // any lookup failure, such as the package name not being found, is swallowed and
            // nothing is stored.
            PackageInfo info = context.getPackageManager().getPackageInfo("com.lantavan.DataSync.beta", 0);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            prefs.edit().putInt("lastVersionCode", info.versionCode).commit();

        } catch (Exception e) {
        }


    }

    /**
     * Inflates one row per Google account and inserts it into lnGoogleAccounts after that layout's
     * first three children. When there are no accounts, no rows are added.
     */
    private void getAccountNames() {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        String[] names = new String[accounts.length];

        LayoutInflater inflater = getLayoutInflater();

        for (int i = 0; i < names.length; i++) {
            names[i] = accounts[i].name;

            View newView = inflater.inflate(R.layout.activity_tutorial_accounts_row, null);

            Button accountButton = (Button) newView.findViewById(R.id.btAccount);

            // The view id is set to the loop index, but the click handler reads the account name
            // from the tag and not from the id.
            accountButton.setId(i);
            accountButton.setTag(names[i]);
            accountButton.setText(names[i]);
            accountButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedAccount = (String) v.getTag();
                    connectToAccount();
                }
            });

            // The index i + 3 keeps the rows in account order after the three fixed children; the
            // layout must already hold at least three children, or addView throws for an index
            // past its child count.
            lnGoogleAccounts.addView(newView, i + 3);
        }
    }

    /**
     * Play Services is checked synchronously, and the root and BusyBox probes run on a new thread
     * because they call SUProcess and BusyBox. The Handler binds to the calling thread's looper,
     * which is the UI thread for the button callers, so posted runnables can touch the views.
     */
    private void checkSystem() {
        final Handler handler = new Handler();

        // Only SUCCESS counts as available; any other result code shows the failure text and
        // leaves play unchanged.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            tvPlayResult.setTextColor(0xFF99cc00);
            tvPlayResult.setText("Installed, up to date");
            play = true;
        } else {
            tvPlayResult.setTextColor(0xFFff0000);
            tvPlayResult.setText("Not installed, or outdated");
        }

        // Each result is posted as its own runnable, so the UI updates apply in the order they are
        // posted.
        Runnable run = new Runnable() {

            @Override
            public void run() {
                if (SUProcess.findSUBinary()) {
                    rootBinary = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tvRootResult.setTextColor(0xFFffbb33);
                            tvRootResult.setText("Binary found");
                        }
                    });

                    // When the binary is found, root access is confirmed only if checkSU returns
                    // exactly "rooted".
                    if (SUProcess.checkSU().equals("rooted")) {
                        rootAccess = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tvRootResult.setTextColor(0xFF99cc00);
                                tvRootResult.setText("Binary found, permission granted");
                            }
                        });
                    } else {
                        rootAccess = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tvRootResult.setTextColor(0xFFff0000);
                                tvRootResult.setText("Binary found, but no root access");
                            }
                        });
                    }
                } else {
                    // Even without a binary found, a "rooted" answer from checkSU still counts as
                    // root access.
                    if (SUProcess.checkSU().equals("rooted")) {
                        rootAccess = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tvRootResult.setTextColor(0xFF99cc00);
                                tvRootResult.setText("Binary not found, but root access granted");
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tvRootResult.setTextColor(0xFFff0000);
                                tvRootResult.setText("Not rooted, binary not found");
                                // Switches the action area to child 1 right away, which
                                // setSystemSanityResult sets again for the same case.
                                buttonFlipper.setDisplayedChild(1);
                            }
                        });
                    }
                }

                // BusyBox is only probed when root access was granted; without root the not-found
                // text is shown without calling checkBusyBox.
                if (rootAccess && BusyBox.checkBusyBox()) {
                    busybox = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tvBusyBoxResult.setTextColor(0xFF99cc00);
                            tvBusyBoxResult.setText("Busybox installed");
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tvBusyBoxResult.setTextColor(0xFFff0000);
                            tvBusyBoxResult.setText("Busybox not found");
                        }
                    });
                }

                // Posted last, so on the same Handler queue it runs after every result text above,
                // and it reads the flags once they are final for this run.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setSystemSanityResult();
                    }
                });


            }
        };

        Thread t = new Thread(run);
        t.start();


    }

    /**
     * The first failing check wins, in this order: Play Services, then no root at all, then binary
     * without access, then missing BusyBox. Example: play true, rootBinary true, rootAccess false
     * gives the SU-rights message and button child 3. When play is false, the button flipper is
     * left as it was.
     */
    private void setSystemSanityResult() {
        if (!play) {
            tvSystemResult.setText("DataSync failed to detect Play Services on your device. Play Services are required for Drive and Google account integration. Please update your phone before using these.");
        } else if (!rootBinary && !rootAccess) {
            tvSystemResult.setText("Your device isn't rooted, root is required to access or modify protected data. Tap the button in the lower right to find out more about root, and learn what it can do.");
            buttonFlipper.setDisplayedChild(1);
        } else if (!rootAccess) {
            tvSystemResult.setText("The SU binary was found, but DataSync wasn't granted SU rights. Please check your Superuser application and grant DataSync SU rights to continue.");
            buttonFlipper.setDisplayedChild(3);
        } else if (!busybox) {
            tvSystemResult.setText("BusyBox wasn't found on your phone. Tap the Play store icon in the lower right to download Stericson's BusyBox installer and install the latest version of BusyBox");
            buttonFlipper.setDisplayedChild(2);
        } else {
            tvSystemResult.setText("Your device is setup correctly.");
            buttonFlipper.setDisplayedChild(0);
        }

    }

    /**
     * Shows a progress dialog, then gets a Drive token on a worker thread, because getToken blocks
     * on the network. The outcome is passed through the static Connector.driveAuth.
     */
    private void connectToAccount() {

        final Handler handler = new Handler();
        // The dialog is created and shown on the calling UI thread; later it is dismissed only
        // through handler posts.
        if (dialog == null) {
            dialog = new ProgressDialog(context);
        }
        dialog.setMessage("Connecting...");
        dialog.show();

        Runnable run = new Runnable() {

            @Override
            public void run() {
                // Authentication Stuff
                try {
                    // Only app-data and per-file Drive scopes are requested for the selected
                    // account.
                    List<String> scopes = Arrays.asList(DriveScopes.DRIVE_APPDATA, DriveScopes.DRIVE_FILE);
                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, scopes);
                    credential.setSelectedAccountName(selectedAccount);
                    // Throws UserRecoverableAuthException when the user must first approve access;
                    // that case is handled below by launching the recovery intent.
                    credential.getToken();

                    Drive.Builder builder = new Drive.Builder(
                            AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential);
                    // The root URL can be overridden through the datasync.drive.rootUrl system
                    // property and defaults to Drive.DEFAULT_ROOT_URL.
                    builder.setRootUrl(System.getProperty("datasync.drive.rootUrl", Drive.DEFAULT_ROOT_URL));
                    Global.drive = builder.build();

                    // Setting driveAuth here lets the wait loop below end at once on success.
                    Connector.driveAuth = "linked";

                } catch (final UserRecoverableAuthException e) {
                    // Let the user resolve the authorization problem
                    Log.printStackTrace(e);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Log.i("Start UserAuth Activity");
                            // Request code 999 goes with the recovery intent. On this path
                            // driveAuth is not set by this method, so the worker keeps polling
                            // until other code sets it.
                            context.startActivityForResult(e.getIntent(),
                                    999);

                        }
                    });
                } catch (Exception e) {
                    Log.printStackTrace(e);
                    // Any other failure ends the wait at once and takes the branch that only
                    // closes the progress dialog.
                    Connector.driveAuth = "failed";
                }

                // wait until the authorization outcome is known
                while (Connector.driveAuth == null) {
                    try {
                        // Polls every 200 ms; an interrupt is ignored and the loop simply checks
                        // again.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }

                // Any value other than "linked", such as "failed", takes the else branch below.
                if (Connector.driveAuth.equals("linked")) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                    SharedPreferences.Editor edit = prefs.edit();
                    //remove old values
                    edit.remove("driveAppLocation");
                    // The stored Drive location keys are cleared because they may belong to a
                    // different account than the one just linked.
                    edit.remove("driveAppLocationId");

                    //add new account
                    edit.putString("driveAccount", selectedAccount);

                    edit.commit();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            // Simulates a next click on the UI thread; from the account page this
                            // moves to page 2 and starts checkSystem.
                            btNext.performClick();
                        }
                    });

                    if (Global.synchronizeLists) {
                        // Optional list sync runs on its own low-priority thread with the same
                        // Handler, once the account has been stored.
                        Thread listSyncer = new ListSyncer(context.getApplicationContext(), handler);
                        listSyncer.setPriority(Thread.MIN_PRIORITY);
                        listSyncer.start();
                    }
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                }
                // Resetting to null means the next connect attempt waits for a new outcome instead
                // of reusing this one.
                Connector.driveAuth = null;
            }

        };

        Thread t = new Thread(run);
        t.start();
    }
}
