/*
 * Shows a course-specific share picture with a caption box, and posts both as a photo to the
 * user's Facebook timeline through the Graph API. onCreate picks the picture from one of three
 * distance-keyed drawable tables, using the plan's course code, the distance unit and the account
 * gender. It then wires the button and the keyboard Done action to the same posting path.
 * startPostingToFacebook checks the current token for the publish permission; if it is missing, a
 * login runs first, and its result returns through onActivityResult and the shared
 * CallbackManager. postToFB encodes the bitmap in a background task, attaches the bytes and
 * caption to a POST request, and on completion either closes the screen or restores the button and
 * shows an error dialog.
 */
package com.zallavex.structure.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.zallavex.library.LoadingSpinnerManager;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.GetBytesOfBitmapAsyncTask;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Implements the editor-action listener so the caption field's Done key can start the same post as
 * the button.
 */
public class ActivityShare extends Activity implements TextView.OnEditorActionListener {
    public static final String TAG = "ActivityShare";

    // widgets
    private View rootView;
    private EditText shareEditText;
    private Button shareButton;
    private ImageView shareImageView;
    private View shareAlertView;
    private TextView shareAlertText;

    //ProgressBar
    private ProgressBar facebookLoginProgressBar;

    // Facebook
    private Button facebookButton;
    /**
     * Created near the end of onCreate; login results forwarded from onActivityResult reach the
     * callbacks that startPostingToFacebook registers on it.
     */
    public CallbackManager callbackManager;

    // Core
    private SharedWorker sharedWorker;
    /**
     * Course keys such as "full_km" or "5mi" map to drawable ids; onCreate uses the neutral table
     * when there is no gender, the male table for "M" and the female table for any other value.
     */
    private HashMap<String, Integer> shareImageHashMap;
    private HashMap<String, Integer> shareImageMaleHashMap;
    private HashMap<String, Integer> shareImageFemaleHashMap;
    /**
     * Decoded once in onCreate and used for both the preview and the upload; it stays null when
     * the plan has no course code.
     */
    private Bitmap shareImage;
    /**
     * Measured in pixels at the end of onCreate; showWarning uses the height as the off-screen
     * offset for its slide animation.
     */
    private int screenWidth, screenHeight;
    /**
     * Makes a warning that arrives during an animation only replace the text, instead of starting
     * a second slide; it is cleared when the animation set ends.
     */
    private boolean isShowingWarning;

    // Receiver
    private BroadcastReceiver receiverPlanTerminated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoadingSpinnerManager.sharedInstance().closeSpinner();
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    };

    /**
     * On the terminate-failed broadcast only the spinner is closed; the screen stays open.
     */
    private BroadcastReceiver receiverPlanTerminateFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoadingSpinnerManager.sharedInstance().closeSpinner();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView; the action bar is then
        // hidden straight away.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();

        // set content view
        setContentView(R.layout.fragment_share);

        // Instantiate HashMap
        shareImageHashMap = new HashMap<>();
        shareImageHashMap.put("full_km", R.drawable.mya_fbshare_42km);
        shareImageHashMap.put("full_mi", R.drawable.mya_fbshare_26mi);
        shareImageHashMap.put("half_km", R.drawable.mya_fbshare_21km);
        shareImageHashMap.put("half_mi", R.drawable.mya_fbshare_13mi);
        shareImageHashMap.put("10km", R.drawable.mya_fbshare_10km);
        shareImageHashMap.put("5km", R.drawable.mya_fbshare_5km);
        shareImageHashMap.put("10mi", R.drawable.mya_fbshare_10mi);
        shareImageHashMap.put("5mi", R.drawable.mya_fbshare_5mi);

        shareImageMaleHashMap = new HashMap<>();
        shareImageMaleHashMap.put("full_km", R.drawable.mya_fbshare1_42km);
        shareImageMaleHashMap.put("full_mi", R.drawable.mya_fbshare1_26mi);
        shareImageMaleHashMap.put("half_km", R.drawable.mya_fbshare1_21km);
        shareImageMaleHashMap.put("half_mi", R.drawable.mya_fbshare1_13mi);
        shareImageMaleHashMap.put("10km", R.drawable.mya_fbshare1_10km);
        shareImageMaleHashMap.put("5km", R.drawable.mya_fbshare1_5km);
        shareImageMaleHashMap.put("10mi", R.drawable.mya_fbshare1_10mi);
        shareImageMaleHashMap.put("5mi", R.drawable.mya_fbshare1_5mi);

        shareImageFemaleHashMap = new HashMap<>();
        shareImageFemaleHashMap.put("full_km", R.drawable.mya_fbshare2_42km);
        shareImageFemaleHashMap.put("full_mi", R.drawable.mya_fbshare2_26mi);
        shareImageFemaleHashMap.put("half_km", R.drawable.mya_fbshare2_21km);
        shareImageFemaleHashMap.put("half_mi", R.drawable.mya_fbshare2_13mi);
        shareImageFemaleHashMap.put("10km", R.drawable.mya_fbshare2_10km);
        shareImageFemaleHashMap.put("5km", R.drawable.mya_fbshare2_5km);
        shareImageFemaleHashMap.put("10mi", R.drawable.mya_fbshare2_10mi);
        shareImageFemaleHashMap.put("5mi", R.drawable.mya_fbshare2_5mi);

        // register Receiver
        registerReceivers();

        // init SharedWorker
        if (sharedWorker == null && sharedWorker == null) {
            // The application object holds the SharedWorker, so the plan, account, distance unit
            // and network status read here are the app-wide ones.
            MAApplication application = (MAApplication) getApplicationContext();
            sharedWorker = application.sharedWorker;
        }

        // init Views
        rootView = findViewById(R.id.share_layout);
        shareEditText = (EditText) findViewById(R.id.share_edittext);
        shareButton = (Button) findViewById(R.id.post_to_facebook_button);
        shareImageView = (ImageView) findViewById(R.id.share_image);
        shareAlertView = findViewById(R.id.share_alert_view);
        shareAlertText = (TextView) findViewById(R.id.share_alert_text);
        facebookButton = (Button) findViewById(R.id.post_to_facebook_button);
        facebookLoginProgressBar = (ProgressBar) findViewById(R.id.facebook_share_progress);

        // set share image (SharedWorker keeps an empty plan, without a course, when there is none)
        if (sharedWorker.plan != null && sharedWorker.plan.courseCode != null) {
            String temp = sharedWorker.plan.courseCode;
            // Only full and half marathons have unit-specific keys; for example course "half" with
            // the mile unit becomes "half_mi", while a code such as "10km" is used unchanged as
            // the key.
            if (temp.equals("full") || temp.equals("half")) {
                String unit = "km";
                if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
                    unit = "mi";
                }
                temp = String.format("%s_%s", temp, unit);
            }

            int imageId;
            // Gender picks the table: a missing account or gender uses the neutral set, "M" uses
            // the male set, and any other value uses the female set.
            if (sharedWorker.account == null || sharedWorker.account.gender == null) {
                imageId = shareImageHashMap.get(temp);
            } else if (sharedWorker.account.gender.equals("M")) {
                imageId = shareImageMaleHashMap.get(temp);
            } else {
                imageId = shareImageFemaleHashMap.get(temp);
            }

            // Decoded at the resource's size; the same bitmap is later handed to the byte-encoding
            // task for upload.
            shareImage = BitmapFactory.decodeResource(getResources(), imageId);
            shareImageView.setImageBitmap(shareImage);
        }

        // Any touch on the root layout hides the keyboard; returning false leaves the event
        // unconsumed, so normal touch handling continues.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });

        setAction();

        // init Facebook CallbackManager
        callbackManager = CallbackManager.Factory.create();

        // calculate screen width and height
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
    }

    /**
     * The button and the Done key share one sequence: check the network, show the progress bar,
     * change the label to the verifying text and disable the button, then start posting.
     */
    public void setAction() {
        // share button to facebook action set
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network only the sliding warning is shown, and the button stays
                // enabled.
                if (sharedWorker.getCurrentNetworkStatus()) {
                    facebookLoginProgressBar.setVisibility(View.VISIBLE);
                    facebookButton.setText(R.string.VERIFYING);
                    facebookButton.setEnabled(false);
                    startPostingToFacebook();
                } else {
                    showWarning(getResources().getString(R.string.No_network));
                }
            }
        });

        shareEditText.setOnEditorActionListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here matches the registration in onCreate, so plan broadcasts stop
        // reaching this activity once it is destroyed.
        unregisterReceivers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login results from the Facebook SDK arrive here; passing them to callbackManager is what
        // fires the onSuccess, onCancel or onError handlers registered before
        // logInWithPublishPermissions.
        Log.d(TAG, "onActivityResult in ActivityShare is called");

        // Facebook callback
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // Receiver method
    private void registerReceivers() {
        // The action strings have to match the ones broadcast elsewhere through
        // LocalBroadcastManager, which only delivers in-process broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverPlanTerminated, new IntentFilter("kNotification_PlanTerminated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverPlanTerminateFailed, new IntentFilter("kErrorNotification_terminatePlan"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverPlanTerminated);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverPlanTerminateFailed);
    }


    //Action Method
    public void onNavLeft(View view) {
        // Takes a View so it can act as a click handler; onBackPressed and the post-success path
        // pass null, which is not read.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        onNavLeft(null);
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS keeps a keyboard open if it was forced open, and hides it otherwise.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public boolean onEditorAction(TextView txtView, int actionId, KeyEvent keyEvent) {
        // Done starts a post only while the button is enabled, so a post already running is not
        // started twice; true is returned for every action id, so all of them count as handled.
        if (actionId == EditorInfo.IME_ACTION_DONE && facebookButton.isEnabled()) {
            if (!sharedWorker.getCurrentNetworkStatus()) {
                showWarning(getResources().getString(R.string.No_network));
                return true;
            }
            facebookLoginProgressBar.setVisibility(View.VISIBLE);
            facebookButton.setText(R.string.VERIFYING);
            facebookButton.setEnabled(false);
            startPostingToFacebook();
        }
        return true;
    }

    // Facebook Method
    private void startPostingToFacebook() {
        // A token that already holds the publish permission posts at once; otherwise a login
        // asking for that permission runs first, and posting happens in its success callback.
        AccessToken access = AccessToken.getCurrentAccessToken();
        // If logged in
        if (access != null) {
            Set<String> authorizedPermissions = access.getPermissions();
            List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

            // already granted the permission
            if (isSubsetOf(PUBLISH_PERMISSIONS, authorizedPermissions)) {
                postToFB(false);
            } else {
                Log.d(TAG, "facebook publish permission login");
                // register login callback
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResults) {
                        Log.v(TAG, "Facebook login successfully done.");
                        // Perform the Post request to the Graph API
                        postToFB(false);
                    }

                    @Override
                    public void onCancel() {
                        Log.e(TAG, "facebook login canceled");
                        facebookLoginProgressBar.setVisibility(View.GONE);
                        facebookButton.setText(R.string.POST_TO_FACEBOOK);
                        facebookButton.setEnabled(true);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.e(TAG, "facebook login failed error");
                        facebookLoginProgressBar.setVisibility(View.GONE);
                        facebookButton.setText(R.string.POST_TO_FACEBOOK);
                        facebookButton.setEnabled(true);
                    }
                });

                LoginManager.getInstance().logInWithPublishPermissions(this, PUBLISH_PERMISSIONS);
            }
        } else {
            List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");
            // register login callback
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResults) {
                    Log.d(TAG, "Facebook login successfully done.");
                    // Perform the Post request to the Graph API
                    postToFB(false);
                    // After a fresh login the token is also passed to SharedWorker to link the
                    // account, but only when the account is marked as connected and has a service
                    // link.
                    if (sharedWorker.account != null && sharedWorker.account.isFacebookConnected) {
                        AccessToken token = AccessToken.getCurrentAccessToken();
                        if (token != null) {
                            String accessToken = token.getToken();
                            Log.d(TAG, "Facebook login successfully done.");
                            if (sharedWorker.account != null && sharedWorker.account.serviceLink != null) {
                                sharedWorker.linkFacebookAccount(accessToken);
                            }
                        }
                    }
                }

                @Override
                public void onCancel() {
                    Log.e(TAG, "facebook login canceled");
                    facebookLoginProgressBar.setVisibility(View.GONE);
                    facebookButton.setText(R.string.POST_TO_FACEBOOK);
                    facebookButton.setEnabled(true);
                }

                @Override
                public void onError(FacebookException e) {
                    Log.e(TAG, "facebook login failed error");
                    facebookLoginProgressBar.setVisibility(View.GONE);
                    facebookButton.setText(R.string.POST_TO_FACEBOOK);
                    facebookButton.setEnabled(true);
                }
            });

            LoginManager.getInstance().logInWithPublishPermissions(this, PUBLISH_PERMISSIONS);
        }
    }

    /**
     * Shares the photo and message through ShareApi: success shows the toast and closes the
     * screen; cancel or error restores the button and shows the error dialog.
     */
    private void postToFBObsolete(final boolean retry) {
        final String text = shareEditText.getText().toString();
        SharePhoto photo = new SharePhoto.Builder().setBitmap(shareImage).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
        final ShareApi api = new ShareApi(content);
        api.setMessage(text);

        FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Toast.makeText(ActivityShare.this, getResources().getString(R.string.Plan_successfully_shared), Toast.LENGTH_LONG).show();
                onNavLeft(null);

                facebookLoginProgressBar.setVisibility(View.GONE);
                facebookButton.setText(R.string.POST_TO_FACEBOOK);
                facebookButton.setEnabled(true);
            }

            @Override
            public void onCancel() {
                facebookLoginProgressBar.setVisibility(View.GONE);
                facebookButton.setText(R.string.POST_TO_FACEBOOK);
                facebookButton.setEnabled(true);

                showShareFailedAlert();
            }

            @Override
            public void onError(FacebookException error) {
                facebookLoginProgressBar.setVisibility(View.GONE);
                facebookButton.setText(R.string.POST_TO_FACEBOOK);
                facebookButton.setEnabled(true);

                showShareFailedAlert();
            }
        };

        ShareApi.share(content, callback);
    }

    /**
     * Builds a POST to me/photos with no parameters, adds the picture bytes and caption only after
     * the bitmap has been encoded in the background, and sends the request from there; nothing
     * happens when there is no current token.
     */
    private void postToFB(final boolean retry) {
        AccessToken access = AccessToken.getCurrentAccessToken();
        if (access != null) {
            final String text = shareEditText.getText().toString();

            // A response carrying an error restores the button and shows the error dialog;
            // otherwise the response JSON is logged, a success toast appears and the screen
            // closes.
            final GraphRequest request = GraphRequest.newPostRequest(access, "me/photos", null, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (response.getError() != null) {
                        facebookLoginProgressBar.setVisibility(View.GONE);
                        facebookButton.setText(R.string.POST_TO_FACEBOOK);
                        facebookButton.setEnabled(true);

                        showShareFailedAlert();
                    } else {
                        Log.i(TAG, response.getJSONObject().toString());
                        Toast.makeText(ActivityShare.this, getResources().getString(R.string.Plan_successfully_shared), Toast.LENGTH_LONG).show();
                        onNavLeft(null);

                        facebookLoginProgressBar.setVisibility(View.GONE);
                        facebookButton.setText(R.string.POST_TO_FACEBOOK);
                        facebookButton.setEnabled(true);
                    }
                }
            });

            // The task returns a map holding the encoded buffer under "byteArray" and its size
            // under "length"; onPostExecute runs on the UI thread, so the request is started from
            // there.
            GetBytesOfBitmapAsyncTask task = new GetBytesOfBitmapAsyncTask(){
                @Override
                protected void onPostExecute(Object object){
                    //this method will be running on UI thread
                    HashMap<String, Object> map = (HashMap<String, Object>) object;
                    ByteBuffer buf = (ByteBuffer) map.get("byteArray");
                    int length = (Integer) map.get("length");

                    // get reads from the buffer's current position and throws
                    // BufferUnderflowException if fewer than length bytes remain.
                    byte[] bytes = new byte[length];
                    buf.get(bytes, 0, bytes.length);


                    // The parameters are read back, extended and set again, so the picture and
                    // caption join whatever the request already holds.
                    Bundle postParams = request.getParameters();
                    postParams.putByteArray("picture", bytes);
                    postParams.putString("caption", text);
                    request.setParameters(postParams);

                    request.executeAsync();
                }
            };

            task.execute(shareImage);
        }
    }

    /**
     * Returns true when every string in subset is also in superset, and true for an empty subset;
     * it stops at the first string that is missing.
     */
    private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    private void showShareFailedAlert() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.Error);
        alertBuilder.setMessage(R.string.Your_plan_could_not_be_shared_on_Facebook_);

        // The handler is empty because dialog buttons already dismiss the dialog when clicked.
        alertBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertBuilder.create().show();
    }

    // Warning alert
    private void showWarning(String message) {
        if (isShowingWarning) {
            shareAlertText.setText(message);
        } else {
            isShowingWarning = true;
            shareAlertText.setText(message);

            shareAlertView.setVisibility(View.VISIBLE);
            int kDuration = 500;

            // The alert starts one screen height below its resting place and slides up to 0 over
            // 500 ms. It waits 2000 ms, then slides back down over 500 ms, so it is shown for
            // about 3000 ms in all.
            ObjectAnimator slideIn = ObjectAnimator.ofFloat(shareAlertView, "translationY", screenHeight, 0);
            slideIn.setDuration(kDuration);
            slideIn.setInterpolator(new DecelerateInterpolator());

            ObjectAnimator slideOut = ObjectAnimator.ofFloat(shareAlertView, "translationY", 0, screenHeight);
            slideOut.setDuration(kDuration);
            slideOut.setStartDelay(2000);
            slideOut.setInterpolator(new AccelerateInterpolator());

            AnimatorSet slideInAndOut = new AnimatorSet();
            // before makes slideOut start after slideIn finishes, and slideOut's own 2000 ms delay
            // counts from that point.
            slideInAndOut.play(slideIn).before(slideOut);
            slideInAndOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The view is hidden and the flag cleared only when the whole set ends, so the
                    // next warning after that starts a new slide.
                    shareAlertView.setVisibility(View.INVISIBLE);
                    isShowingWarning = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            slideInAndOut.start();
        }
    }
}
