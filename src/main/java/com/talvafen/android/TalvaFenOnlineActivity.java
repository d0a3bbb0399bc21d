/*
 * Runs the online screen. It opens the sidebar and intro fragments, adds the play fragment for
 * guests, and maps each sidebar action to a tagged fragment, with most actions closed to guests
 * through the base access dialog. Account info updates drive a free trial reminder dialog, shown
 * at most once per eight hours per activity instance, whose neutral button opens the upgrade page.
 * The guest dialog's neutral button instead sets freeTrialRequested and finishes. finish() stops
 * the service named by App.getServiceClass and restarts TalvaFenActivity, passing showFreeTrial
 * when a trial was requested.
 */
package com.talvafen.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telbeza.chess.BaseActivity;
import com.telbeza.chess.Utils;

import correspondence.CorrespondenceFragment;

import icc.AccountFragment;
import icc.HelpFragment;
import icc.OnlineIntroFragment;
import icc.OnlineSidebarFragment;

import online.App;
import online.EventsFragment;
import online.MessagesFragment;
import online.ObserveFragment;
import online.SocialFragment;

import play.PlayFragment;

import server.TrialStatus;

import videos.VideosFragment;

/**
 * Online screen; leaving it always stops the game service and returns to TalvaFenActivity.
 */
public class TalvaFenOnlineActivity extends BaseActivity {
    /**
     * Set only by the guest dialog's neutral button and read by finish(), which then adds the
     * showFreeTrial extra.
     */
    public boolean freeTrialRequested = false;
    public boolean freeTrialActive = false;
    /**
     * -1 means the trial end date is missing or could not be parsed; the dialog then puts an empty
     * string in place of {days}.
     */
    public int trialDaysLeft = -1;
    /**
     * Time in ms of the last reminder; 0 means none has been shown yet in this instance, so a new
     * activity instance reminds again on its first account info.
     */
    public long lastTrialCheck = 0;
    public AlertDialog trialDialog;

    @Override
    public void requestRefresh() {
        // Posts message code 2 to the base class handler, which does the refresh when it handles
        // the message.
        Handler h = this.handler;
        h.sendMessage(Message.obtain(h, 2));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.Drawer, new OnlineSidebarFragment(), "sidebar");
            ft.commit();
            FragmentTransaction ft2 = fm.beginTransaction();
            ft2.replace(R.id.Fragment, new OnlineIntroFragment(), "intro");
            ft2.commit();

            // The default of true treats a missing key as a guest login; the play fragment is then
            // shown over the intro.
            if (preferences.getBoolean("online_guest", true)) {
                showFragment(new PlayFragment(), "play");
            }
        }
    }

    @Override
    public void onAccountInfo() {
        // Reset on each call, so a finished trial or a guest session clears the flag;
        // trialDaysLeft keeps its last value when no trial matches.
        freeTrialActive = false;
        if (!gameState.guest) {
            String accountInfo = gameState.accountInfo;
            TrialStatus ts = new TrialStatus(accountInfo);
            if (accountInfo != null && TrialStatus.TRIAL_PATTERN.matcher(accountInfo).find()) {
                freeTrialActive = true;
                String date = ts.getEndDate();
                int daysLeft = -1;
                if (date != null) {
                    try {
                        // Whole days to the end date, truncated, plus one. An end 36 hours away
                        // gives 129,600,000 / 86,400,000 = 1, plus 1 = 2; an end 12 hours past
                        // truncates toward zero to 0, giving 1. An unparsable date falls to -1.
                        daysLeft = (int) ((TrialStatus.DATE_FORMAT.parse(date).getTime() - System.currentTimeMillis()) / (1000 * 60 * 60 * 24)) + 1;
                    } catch (Exception e) {
                        daysLeft = -1;
                    }
                }
                trialDaysLeft = daysLeft;
            }
        }

        if (freeTrialActive) {
            // Shows the reminder only if 8 hours (28,800,000 ms) have passed since the last one;
            // lastTrialCheck is updated only inside this branch.
            if (lastTrialCheck == 0 || lastTrialCheck < System.currentTimeMillis() - 8 * 60 * 60 * 1000) {
                if (freeTrialActive) {
                    int daysLeft = trialDaysLeft;
                    // The dialog is built once and reused. Both buttons call this activity's
                    // onClick, which compares the dialog with trialDialog to tell it from the
                    // guest dialog.
                    if (trialDialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setPositiveButton(R.string.dialog_yes, this);
                        builder.setNeutralButton(R.string.free_trial_days_left_button, this);
                        builder.setTitle(R.string.free_trial_days_left_title);
                        String message = getString(R.string.free_trial_days_left_message)
                                .replace("{days}", daysLeft != -1 ? "" + daysLeft : "");
                        builder.setMessage(message);
                        trialDialog = builder.create();
                    }
                    trialDialog.show();
                }
                lastTrialCheck = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        // The neutral button opens the upgrade page from the trial dialog (the base class does it
        // for the limited dialog); from the guest dialog it leaves with a free trial request instead.
        if (dialog == trialDialog) {
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                openUpgrade();
            }
        } else if (dialog == guestDialog) {
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                freeTrialRequested = true;
                finish();
            }
        }
    }

    public void onEventsAction(View v) {
        if (!"events".equals(getCurrentFragmentTag())) {
            showFragment(new EventsFragment(), "events");
        }
    }

    public void onHistoryAction(View v) {
        // Guests get the access dialog for history, chat, messages, observe, friends,
        // correspondence, videos and account; events, help and play stay open to them. Unlike the
        // others, this action has no current-tag check.
        if (gameState.guest) {
            showAccessDialog(null);
        } else {
            showHistory(null, false);
        }
    }

    public void onChatAction(View v) {
        if (gameState.guest) {
            showAccessDialog(null);
        } else if (!"chat".equals(getCurrentFragmentTag())) {
            // Built by hand instead of through showFragment so the SocialFragment can receive
            // tabSelected 0; the arguments are set before commit, while the fragment is not yet
            // attached. The back stack entry lets back return to the previous fragment.
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment chatFragment =  new SocialFragment();
            ft.replace(R.id.Fragment, chatFragment, "chat");
            Bundle args = new Bundle();
            args.putInt("tabSelected", 0);
            chatFragment.setArguments(args);
            ft.addToBackStack("chat");
            ft.commit();
        }
    }

    public void onMessagesAction(View v) {
        if (gameState.guest) {
            showAccessDialog(null);
        } else if (!"messages".equals(getCurrentFragmentTag())) {
            showFragment(new MessagesFragment(), "messages");
        }
    }

    public void onObserveAction(View v) {
        if (gameState.guest) {
            showAccessDialog(null);
        } else if (!"observe".equals(getCurrentFragmentTag())) {
            showFragment(new ObserveFragment(), "observe");
        }
    }

    public void onHelpAction(View v) {
        if (!"help".equals(getCurrentFragmentTag())) {
            showFragment(new HelpFragment(), "help");
        }
    }

    public void onFriendsAction(View v) {
        if (gameState.guest) {
            showAccessDialog(null);
        } else if (!"friends".equals(getCurrentFragmentTag())) {
            // The same SocialFragment class, without arguments, is tagged "friends", so it and
            // chat are told apart only by their tag.
            showFragment(new SocialFragment(), "friends");
        }
    }

    public void onCorrespondenceAction(View v) {
        if (gameState.guest) {
            showAccessDialog(null);
        } else if (!"correspondence".equals(getCurrentFragmentTag())) {
            showFragment(new CorrespondenceFragment(), "correspondence");
        }
    }

    public void onPlayAction(View v) {
        if (!"play".equals(getCurrentFragmentTag())) {
            showFragment(new PlayFragment(), "play");
        }
    }

    public void onVideosAction(View v) {
        if (gameState.guest) {
            showAccessDialog(null);
        } else if (!"videos".equals(getCurrentFragmentTag())) {
            showFragment(new VideosFragment(), "videos");
        }
    }

    public void onMyAccountAction(View v) {
        if (gameState.guest) {
            showAccessDialog(null);
        } else if (!"account".equals(getCurrentFragmentTag())) {
            showFragment(new AccountFragment(), "account");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (getSupportFragmentManager().findFragmentByTag("intro") != null) {
            ((OnlineIntroFragment) getSupportFragmentManager().findFragmentByTag("intro")).updateLayout();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Utils.releaseViews(findViewById(R.id.RootView));
        System.gc();
    }

    @Override
    public void finish() {
        super.finish();

        // The service stops on any call to finish, including the one from the guest dialog.
        stopService(new Intent(this, ((App)getApplication()).getServiceClass()));

        Intent intent = new Intent(getApplicationContext(), TalvaFenActivity.class);
        // TalvaFenActivity.onCreate checks this extra and opens the free trial flow.
        if (freeTrialRequested) {
            intent.putExtra("showFreeTrial", true);
        }
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
