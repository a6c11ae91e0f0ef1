/*
 * Runs a plan-creation wizard: one step fragment at a time is placed in the content container, and
 * visibleFragment records which step was last attached. Fragments call openNextPage and
 * openBackPage, which choose the neighbouring step from values in the shared plan model
 * (trainingReason, abilityType, raceDate, isSomedaySpecified) and the computed minimum date. The
 * plan model lives in the application-wide sharedWorker, so values entered on one step stay
 * available to the later steps and to the routing here. A new wizard clears that model and shows
 * Step1 only once the cached course list is complete and stamped with today's date. Otherwise it
 * starts a course download and shows a spinner, leaving the container empty.
 */
package com.zallavex.structure.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.library.DateUtility;
import com.zallavex.library.LoadingSpinnerManager;
import com.zallavex.library.UIUtils;
import com.zallavex.structure.fragment.FragmentCreatePlanFinalProcess;
import com.zallavex.structure.fragment.FragmentCreatePlanStep1;
import com.zallavex.structure.fragment.FragmentCreatePlanStep2;
import com.zallavex.structure.fragment.FragmentCreatePlanStep3;
import com.zallavex.structure.fragment.FragmentCreatePlanStep4;
import com.zallavex.structure.fragment.FragmentCreatePlanStep5;
import com.zallavex.structure.fragment.FragmentCreatePlanStep6;
import com.zallavex.structure.fragment.FragmentCreatePlanStep7;
import com.zallavex.structure.fragment.FragmentCreatePlanStep8;
import com.zallavex.structure.model.MACourse;
import com.zallavex.structure.model.PlanRequestModel;
import com.zallavex.structure.model.SharedWorker;

import java.util.Date;

public class ActivityCreatePlan extends FragmentActivity {
    
    /**
     * Slide directions passed to the attach helpers. TO_LEFT is used for forward moves, so the new
     * page enters from the right. TO_RIGHT is used for back moves. NONE sets no custom animation
     * at all, which is how the first step appears.
     */
    public static final int          ANIM_DIRECTION_NONE               = 0;
    public static final int          ANIM_DIRECTION_TO_LEFT            = 1;
    public static final int          ANIM_DIRECTION_TO_RIGHT           = 2;
    
    /**
     * Taken from the Application object, so it outlives this activity and holds the plan model,
     * the course dictionary and the course link used below.
     */
    private SharedWorker                	sharedWorker;
    /**
     * The step most recently attached, and the only input besides the plan model to every
     * navigation decision. It is assigned before the transaction commits, so it names the intended
     * page even while the replace is still pending.
     */
    private Fragment                        visibleFragment;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature only works before setContentView, so this has to stay ahead of the layout
        // inflation.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
        
        setContentView(R.layout.activity_create_plan);
        
        if (sharedWorker == null && sharedWorker == null) {
        	// Every method that touches the plan or the courses reads through this reference, so
        	// it has to be set before startCreatePlan runs below.
        	sharedWorker = ((MAApplication)getApplicationContext()).sharedWorker;
        }
        
        registerReceivers();


        // The first step appears without a slide animation. A recreated activity keeps the
        // restored step and the saved plan values.
        if (savedInstanceState == null) {
            startCreatePlan(0);
        } else {
            // The header text is set from code, so it is written again after recreation.
            setNavigationTitle(getResources().getString(R.string.New_Plan));
            // The fragment manager restores the last step into the container by itself. Reading it
            // back here keeps back and next routing in line with what is shown.
            visibleFragment = getSupportFragmentManager().findFragmentById(R.id.content_container);
        }
    }
    

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    
    /**
     * The View argument is never read, which lets onBackPressed pass null. Any numbered step goes
     * back one page. Any other value closes the wizard with a backward slide. That includes the
     * final-process fragment and a null visibleFragment while courses are still loading.
     */
    public void onNavLeft(View view) {
        if (visibleFragment instanceof FragmentCreatePlanStep2 || visibleFragment instanceof FragmentCreatePlanStep3 ||
        		visibleFragment instanceof FragmentCreatePlanStep4 || visibleFragment instanceof FragmentCreatePlanStep5 ||
        		visibleFragment instanceof FragmentCreatePlanStep6 || visibleFragment instanceof FragmentCreatePlanStep1 ||
        		visibleFragment instanceof FragmentCreatePlanStep7 || visibleFragment instanceof  FragmentCreatePlanStep8) {
            openBackPage();
        } else {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
    
    
    @Override
    public void onBackPressed() {
        // Sends hardware back through the same routing as the on-screen left button.
        onNavLeft(null);
    }
    
    /**
     * Only called from onCreate with ANIM_DIRECTION_NONE in this class. It is public, so other
     * code can restart the wizard with another direction. When checkCourses returns false, nothing
     * is attached and visibleFragment keeps its old value, which is null on a first launch.
     */
    public void startCreatePlan(int nAnimDirection) {
        setNavigationTitle(getResources().getString(R.string.New_Plan));
        
        ImageView imgView = (ImageView)findViewById(R.id.nav_left_button);
        imgView.setBackgroundResource(R.drawable.icon_nav_back);
        
        if (checkCourses() == true) {
        	// The shared model outlives this activity, so it is cleared here to keep a previous
        	// plan's answers out of the new one.
        	sharedWorker.planRequestModel().clearSavedValues();
        	
        	// attach Create Plan Step 1 Fragment
        	attachCreatePlanStep1(nAnimDirection);
        }
    }
    
    /**
     * Hiding the keyboard first keeps a keyboard opened by a text field on the current step from
     * staying over the next page. Forward routes: for a race, 1, 2, 3, 4, 5, 6, then Step7 unless
     * skipsStep7, then Step8 or the final page. To improve skills, 1, 2, 3, 5, 6, then the final
     * page. With any other trainingReason, Step3 and Step6 have no matching branch and the call
     * does nothing.
     */
    public void openNextPage() {
    	UIUtils.hideKeyboardInActivity(this, (FrameLayout) findViewById(R.id.content_container));
        if (visibleFragment instanceof FragmentCreatePlanStep1) {
            // Step1 --> Step2
            attachCreatePlanStep2(ANIM_DIRECTION_TO_LEFT);
            
        } else if (visibleFragment instanceof FragmentCreatePlanStep2) {
            // Step2 --> Step3
            attachCreatePlanStep3(ANIM_DIRECTION_TO_LEFT);
        } else if (visibleFragment instanceof FragmentCreatePlanStep3) {
            // Step3 --> Step4 (if trainingReason == kTrainingReason_ForRace)
            if (sharedWorker.planRequestModel().trainingReason == PlanRequestModel.TrainingReason.kTrainingReason_ForRace) {
            	// Only the race route shows Step4. The skills route jumps from Step3 straight to
            	// Step5, and openBackPage mirrors that jump.
            	attachCreatePlanStep4(ANIM_DIRECTION_TO_LEFT);
            } else if (sharedWorker.planRequestModel().trainingReason == PlanRequestModel.TrainingReason.kTrainingReason_ImproveMySkills) {
            	// trainingReason == kTrainingReason_ImproveMySkills
                // Step3 --> Step5
            	attachCreatePlanStep5(ANIM_DIRECTION_TO_LEFT);
                    
            }
            
        } else if (visibleFragment instanceof FragmentCreatePlanStep4) {
            // Step4 --> Step5
            attachCreatePlanStep5(ANIM_DIRECTION_TO_LEFT);
            
        } else if (visibleFragment instanceof FragmentCreatePlanStep5) {
            // Step5 --> Step6
            attachCreatePlanStep6(ANIM_DIRECTION_TO_LEFT);
            
        } else if (visibleFragment instanceof FragmentCreatePlanStep6) {
            // Step6 --> Step7, Step8 or FinalProcess (if trainingReason == kTrainingReason_ForRace)
            if (sharedWorker.planRequestModel().trainingReason == PlanRequestModel.TrainingReason.kTrainingReason_ForRace) {
            	
            	// skipsStep7 is consulted again in openBackPage, so forward and back agree on
            	// whether Step7 was part of the route.
            	if (skipsStep7()) {
            		// abilityType is 60, 30 or 20 minutes: skip Step7
                    Date minDate = sharedWorker.planRequestModel().minimumDateCalculation(sharedWorker);
                    
                    // Step8 is shown only when compareDateInDays returns exactly 1 for raceDate
                    // against the minimum date. Any other result goes straight to the final page.
                    // The same test is repeated after Step7 and when going back from the final
                    // page.
                    if (DateUtility.compareDateInDays(sharedWorker.planRequestModel().raceDate, minDate) == 1) {
                        attachCreatePlanStep8(ANIM_DIRECTION_TO_LEFT);
                    } else {
                        attachCreatePlanFinalProcess(ANIM_DIRECTION_TO_LEFT);
                    }
                }
                else {
                	// any other abilityType
                	attachCreatePlanStep7(ANIM_DIRECTION_TO_LEFT);
                }
                    
            	
            } else if (sharedWorker.planRequestModel().trainingReason == PlanRequestModel.TrainingReason.kTrainingReason_ImproveMySkills) {
            	// The skills route never asks for a race date, so raceDate is overwritten with the
            	// computed minimum before the final page. Going back from the final page tests
            	// ImproveMySkills first, so this overwritten date cannot send the user to Step8.
            	Date minDate = sharedWorker.planRequestModel().minimumDateCalculation(sharedWorker);
            	sharedWorker.planRequestModel().raceDate = minDate;
            	attachCreatePlanFinalProcess(ANIM_DIRECTION_TO_LEFT);
            }
            
        } else if (visibleFragment instanceof FragmentCreatePlanStep7) {
            // Step7 --> Step8 or FinalProcess
            
            Date minDate = sharedWorker.planRequestModel().minimumDateCalculation(sharedWorker);
            
            // The minimum date is recomputed from the model as it stands after Step7, instead of
            // reusing a value worked out earlier.
            if (DateUtility.compareDateInDays(sharedWorker.planRequestModel().raceDate, minDate) == 1) {
                attachCreatePlanStep8(ANIM_DIRECTION_TO_LEFT);
            } else {
                attachCreatePlanFinalProcess(ANIM_DIRECTION_TO_LEFT);
            }
            
        } else if (visibleFragment instanceof FragmentCreatePlanStep8) {
            // Step8 --> FinalProcess    
            attachCreatePlanFinalProcess(ANIM_DIRECTION_TO_LEFT);
        }
    }
    
    /**
     * Reverses the routes in openNextPage and uses the same slide-right animation on every move.
     * Each branch picks the page the forward route would have come from. Hiding the keyboard has
     * the same purpose as in openNextPage.
     */
    public void openBackPage() {
    	UIUtils.hideKeyboardInActivity(this, (FrameLayout) findViewById(R.id.content_container));
        if (visibleFragment instanceof FragmentCreatePlanStep2) {
            // Step2 --> Step1
            attachCreatePlanStep1(ANIM_DIRECTION_TO_RIGHT);
            
        } else if (visibleFragment instanceof FragmentCreatePlanStep3) {
            // Step3 --> Step2
            attachCreatePlanStep2(ANIM_DIRECTION_TO_RIGHT);
        } else if (visibleFragment instanceof FragmentCreatePlanStep4) {
            // Step4 --> Step3
            attachCreatePlanStep3(ANIM_DIRECTION_TO_RIGHT);
        } else if (visibleFragment instanceof FragmentCreatePlanStep5) {
            // Step5 --> Step4 (trainingReason == kTrainingReason_ForRace) or Step3 (trainingReason == kTrainingReason_ImproveMySkills)    

            if (sharedWorker.planRequestModel().trainingReason == PlanRequestModel.TrainingReason.kTrainingReason_ForRace) {
            	// trainingReason == kTrainingReason_ForRace
                // Step5 --> Step4
            	attachCreatePlanStep4(ANIM_DIRECTION_TO_RIGHT);
            } else if (sharedWorker.planRequestModel().trainingReason == PlanRequestModel.TrainingReason.kTrainingReason_ImproveMySkills) {
            	// trainingReason == kTrainingReason_ImproveMySkills
                // Step5 --> Step3
            	attachCreatePlanStep3(ANIM_DIRECTION_TO_RIGHT);
            } 
            
        } else if (visibleFragment instanceof FragmentCreatePlanStep6) {
            // Step6 --> Step5
            attachCreatePlanStep5(ANIM_DIRECTION_TO_RIGHT);
            
        } else if (visibleFragment instanceof FragmentCreatePlanStep1) {
            // exit this page
            this.finish(); overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (visibleFragment instanceof FragmentCreatePlanStep7) {
            // Step7 --> Step6
            attachCreatePlanStep6(ANIM_DIRECTION_TO_RIGHT);
        } else if (visibleFragment instanceof FragmentCreatePlanStep8) {
            // Step8 --> Step6 (abilityType is 60, 30 or 20 minutes) or Step7
            if (skipsStep7()) {
            	// Step7 was not shown on the way in for these ability types, so back returns to
            	// Step6.
            	attachCreatePlanStep6(ANIM_DIRECTION_TO_RIGHT);
            } else {
            	attachCreatePlanStep7(ANIM_DIRECTION_TO_RIGHT);
            }
        } else if (visibleFragment instanceof FragmentCreatePlanFinalProcess) {
            // Final --> the step the forward route came from: Step6, Step7 or Step8 ("someday"
            // there moved raceDate to the minimum date)
            if (sharedWorker.planRequestModel().trainingReason == PlanRequestModel.TrainingReason.kTrainingReason_ImproveMySkills) {
            	// The skills route always reaches the final page directly from Step6.
            	attachCreatePlanStep6(ANIM_DIRECTION_TO_RIGHT);
            } else if (sharedWorker.planRequestModel().isSomedaySpecified || DateUtility.compareDateInDays(sharedWorker.planRequestModel().raceDate,
            		sharedWorker.planRequestModel().minimumDateCalculation(sharedWorker)) == 1) {
            	attachCreatePlanStep8(ANIM_DIRECTION_TO_RIGHT);
            } else if (skipsStep7()) {
            	attachCreatePlanStep6(ANIM_DIRECTION_TO_RIGHT);
            } else {
            	attachCreatePlanStep7(ANIM_DIRECTION_TO_RIGHT);
            }
        }

    }
    
    
    /**
     * The tag lookup returns a fragment only while it is still added to the manager. Because
     * replace is not put on the back stack, a step replaced earlier is removed, so it is usually
     * built again with newInstance. ANIM_DIRECTION_NONE matches neither branch below, so the step
     * appears without a slide.
     */
    private void attachCreatePlanStep1(int nAnimDirection) {
        ImageView imgView = (ImageView)findViewById(R.id.nav_left_button);
        // Every attach helper resets the left icon to the back arrow, so each step starts with it
        // whatever an earlier step changed.
        imgView.setBackgroundResource(R.drawable.icon_nav_back);
        
        // attach Create Plan Step 1 Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentCreatePlanStep1 fragCreatePlanStep1 = (FragmentCreatePlanStep1)fragmentManager.findFragmentByTag("CREATE_PLAN_FRAGMENT_01");
        // This tag has to match the string used in the lookup above, or the lookup would never
        // find the attached fragment. The same holds in each helper below.
        String strFragTag = "CREATE_PLAN_FRAGMENT_01";
        
        if (fragCreatePlanStep1 == null ) {
            fragCreatePlanStep1 = FragmentCreatePlanStep1.newInstance("foo");
        }
        visibleFragment = fragCreatePlanStep1;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (nAnimDirection == ANIM_DIRECTION_TO_RIGHT) {
            // slide right direction of back button
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (nAnimDirection == ANIM_DIRECTION_TO_LEFT) {
            // slide left direction next button
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        // replace removes whatever fragment is in the container. Without a back stack entry, the
        // system back key never undoes it, and onBackPressed routes through onNavLeft instead.
        fragmentTransaction.replace(R.id.content_container, fragCreatePlanStep1, strFragTag);
        // commit is asynchronous and throws if called after the activity's state has been saved,
        // so navigation is expected to happen while the activity is active.
        fragmentTransaction.commit();
    }
    
    /**
     * Same pattern as attachCreatePlanStep1, with the Step2 tag and class.
     */
    private void attachCreatePlanStep2(int nAnimDirection) {
        ImageView imgView = (ImageView)findViewById(R.id.nav_left_button);
        imgView.setBackgroundResource(R.drawable.icon_nav_back);

        
        // attach Create Plan Step 2 Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentCreatePlanStep2 fragCreatePlanStep2 = (FragmentCreatePlanStep2)fragmentManager.findFragmentByTag("CREATE_PLAN_FRAGMENT_02");
        String strFragTag = "CREATE_PLAN_FRAGMENT_02";
        
        if (fragCreatePlanStep2 == null ) {
            fragCreatePlanStep2 = FragmentCreatePlanStep2.newInstance("foo");
        }
        visibleFragment = fragCreatePlanStep2;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (nAnimDirection == ANIM_DIRECTION_TO_RIGHT) {
            // slide right direction of back button
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (nAnimDirection == ANIM_DIRECTION_TO_LEFT) {
            // slide left direction next button
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        fragmentTransaction.replace(R.id.content_container, fragCreatePlanStep2, strFragTag);
        fragmentTransaction.commit();
    }
    
    /**
     * Same pattern, for Step3. This is the back target from both Step4 and, on the skills route,
     * Step5.
     */
    private void attachCreatePlanStep3(int nAnimDirection) {
        ImageView imgView = (ImageView)findViewById(R.id.nav_left_button);
        imgView.setBackgroundResource(R.drawable.icon_nav_back);
        
        
        // attach Create Plan Step 3 Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentCreatePlanStep3 fragCreatePlanStep3 = (FragmentCreatePlanStep3)fragmentManager.findFragmentByTag("CREATE_PLAN_FRAGMENT_03");
        String strFragTag = "CREATE_PLAN_FRAGMENT_03";
        
        if (fragCreatePlanStep3 == null ) {
            fragCreatePlanStep3 = FragmentCreatePlanStep3.newInstance("foo");
        }
        visibleFragment = fragCreatePlanStep3;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (nAnimDirection == ANIM_DIRECTION_TO_RIGHT) {
            // slide right direction of back button
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (nAnimDirection == ANIM_DIRECTION_TO_LEFT) {
            // slide left direction next button
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        fragmentTransaction.replace(R.id.content_container, fragCreatePlanStep3, strFragTag);
        fragmentTransaction.commit();
    }
    
    /**
     * Same pattern, for Step4. Only the race route reaches it.
     */
    private void attachCreatePlanStep4(int nAnimDirection) {
        ImageView imgView = (ImageView)findViewById(R.id.nav_left_button);
        imgView.setBackgroundResource(R.drawable.icon_nav_back);
        
        
        // attach Create Plan Step 4 Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentCreatePlanStep4 fragCreatePlanStep4 = (FragmentCreatePlanStep4)fragmentManager.findFragmentByTag("CREATE_PLAN_FRAGMENT_04");
        String strFragTag = "CREATE_PLAN_FRAGMENT_04";
        
        if (fragCreatePlanStep4 == null ) {
            fragCreatePlanStep4 = FragmentCreatePlanStep4.newInstance("foo");
        }
        visibleFragment = fragCreatePlanStep4;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (nAnimDirection == ANIM_DIRECTION_TO_RIGHT) {
            // slide right direction of back button
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (nAnimDirection == ANIM_DIRECTION_TO_LEFT) {
            // slide left direction next button
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        fragmentTransaction.replace(R.id.content_container, fragCreatePlanStep4, strFragTag);
        fragmentTransaction.commit();
    }
    
    /**
     * Same pattern, for Step5. This is the forward target from Step4 on the race route and from
     * Step3 on the skills route.
     */
    private void attachCreatePlanStep5(int nAnimDirection) {
        ImageView imgView = (ImageView)findViewById(R.id.nav_left_button);
        imgView.setBackgroundResource(R.drawable.icon_nav_back);
        
        
        // attach Create Plan Step 5 Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentCreatePlanStep5 fragCreatePlanStep5 = (FragmentCreatePlanStep5)fragmentManager.findFragmentByTag("CREATE_PLAN_FRAGMENT_05");
        String strFragTag = "CREATE_PLAN_FRAGMENT_05";
        
        if (fragCreatePlanStep5 == null ) {
            fragCreatePlanStep5 = FragmentCreatePlanStep5.newInstance("foo");
        }
        visibleFragment = fragCreatePlanStep5;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (nAnimDirection == ANIM_DIRECTION_TO_RIGHT) {
            // slide right direction of back button
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (nAnimDirection == ANIM_DIRECTION_TO_LEFT) {
            // slide left direction next button
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        fragmentTransaction.replace(R.id.content_container, fragCreatePlanStep5, strFragTag);
        fragmentTransaction.commit();
    }
    
    /**
     * Unlike the other attach helpers, this one is public, so code outside this class can jump
     * straight to Step6 with a chosen direction.
     */
    public void attachCreatePlanStep6(int nAnimDirection) {
        ImageView imgView = (ImageView)findViewById(R.id.nav_left_button);
        imgView.setBackgroundResource(R.drawable.icon_nav_back);
        
        
        // attach Create Plan Step 6 Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentCreatePlanStep6 fragCreatePlanStep6 = (FragmentCreatePlanStep6)fragmentManager.findFragmentByTag("CREATE_PLAN_FRAGMENT_06");
        String strFragTag = "CREATE_PLAN_FRAGMENT_06";
        
        if (fragCreatePlanStep6 == null ) {
            fragCreatePlanStep6 = FragmentCreatePlanStep6.newInstance("foo");
        }
        visibleFragment = fragCreatePlanStep6;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (nAnimDirection == ANIM_DIRECTION_TO_RIGHT) {
            // slide right direction of back button
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (nAnimDirection == ANIM_DIRECTION_TO_LEFT) {
            // slide left direction next button
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        fragmentTransaction.replace(R.id.content_container, fragCreatePlanStep6, strFragTag);
        fragmentTransaction.commit();
    }
    
    /**
     * Same pattern, for Step7. Routing reaches it only when skipsStep7 is false.
     */
    private void attachCreatePlanStep7(int nAnimDirection) {
        ImageView imgView = (ImageView)findViewById(R.id.nav_left_button);
        imgView.setBackgroundResource(R.drawable.icon_nav_back);
        
        
        // attach Create Plan Step 7 Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentCreatePlanStep7 fragCreatePlanStep7 = (FragmentCreatePlanStep7)fragmentManager.findFragmentByTag("CREATE_PLAN_FRAGMENT_07");
        String strFragTag = "CREATE_PLAN_FRAGMENT_07";
        
        if (fragCreatePlanStep7 == null ) {
            fragCreatePlanStep7 = FragmentCreatePlanStep7.newInstance("foo");
        }
        visibleFragment = fragCreatePlanStep7;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (nAnimDirection == ANIM_DIRECTION_TO_RIGHT) {
            // slide right direction of back button
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (nAnimDirection == ANIM_DIRECTION_TO_LEFT) {
            // slide left direction next button
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        fragmentTransaction.replace(R.id.content_container, fragCreatePlanStep7, strFragTag);
        fragmentTransaction.commit();
    }
    
    /**
     * Same pattern, for Step8. Routing reaches it when the race-date comparison returns 1 or,
     * going back from the final page, when isSomedaySpecified is set.
     */
    private void attachCreatePlanStep8(int nAnimDirection) {
        ImageView imgView = (ImageView)findViewById(R.id.nav_left_button);
        imgView.setBackgroundResource(R.drawable.icon_nav_back);
        
        
        // attach Create Plan Step 8 Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentCreatePlanStep8 fragCreatePlanStep8 = (FragmentCreatePlanStep8)fragmentManager.findFragmentByTag("CREATE_PLAN_FRAGMENT_08");
        String strFragTag = "CREATE_PLAN_FRAGMENT_08";
        
        if (fragCreatePlanStep8 == null ) {
            fragCreatePlanStep8 = FragmentCreatePlanStep8.newInstance("foo");
        }
        visibleFragment = fragCreatePlanStep8;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (nAnimDirection == ANIM_DIRECTION_TO_RIGHT) {
            // slide right direction of back button
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (nAnimDirection == ANIM_DIRECTION_TO_LEFT) {
            // slide left direction next button
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        fragmentTransaction.replace(R.id.content_container, fragCreatePlanStep8, strFragTag);
        fragmentTransaction.commit();
    }
    
    /**
     * Same pattern, for the last page. Both training routes end here, and openPreviewPlanPage
     * leads on from it.
     */
    private void attachCreatePlanFinalProcess(int nAnimDirection) {
        ImageView imgView = (ImageView)findViewById(R.id.nav_left_button);
        imgView.setBackgroundResource(R.drawable.icon_nav_back);
        
        
        // attach Create Plan Final Process Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentCreatePlanFinalProcess fragCreatePlanFinalProcess = (FragmentCreatePlanFinalProcess)fragmentManager.findFragmentByTag("CREATE_PLAN_FRAGMENT_FINAL");
        String strFragTag = "CREATE_PLAN_FRAGMENT_FINAL";
        
        if (fragCreatePlanFinalProcess == null ) {
        	fragCreatePlanFinalProcess = FragmentCreatePlanFinalProcess.newInstance("foo");
        }
        visibleFragment = fragCreatePlanFinalProcess;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (nAnimDirection == ANIM_DIRECTION_TO_RIGHT) {
            // slide right direction of back button
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (nAnimDirection == ANIM_DIRECTION_TO_LEFT) {
            // slide left direction next button
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        fragmentTransaction.replace(R.id.content_container, fragCreatePlanFinalProcess, strFragTag);
        fragmentTransaction.commit();
    }
    

    /**
     * Writes to the shared header view, so whichever step is showing can change the title.
     */
    public void setNavigationTitle(String sTitle) {
        TextView txtView = (TextView)findViewById(R.id.navigation_header_title);
        txtView.setText(sTitle);
    }
    
    
    /**
     * GONE also frees the button's space in the layout. Hardware back still reaches onNavLeft
     * while it is hidden.
     */
    public void disableNavigationLeftButton() {
        ImageView imgView = (ImageView)findViewById(R.id.nav_left_button);
        imgView.setVisibility(View.GONE);
    }
    
    public void enableNavigationLeftButton() {
        ImageView imgView = (ImageView)findViewById(R.id.nav_left_button);
        imgView.setVisibility(View.VISIBLE);
    }
    
    
    /**
     * Returns true only when the dictionary is non-empty and every course's todayString equals
     * today's date in "yyyy-MM-dd" form. When the cache is missing or stale, it starts a download
     * if a course link exists and shows the spinner; otherwise it shows a toast. In both of those
     * cases it returns false.
     */
    private boolean checkCourses() {
        boolean ret = false;
        boolean needToGetCourse = false;
        
        if (null == sharedWorker.coursesDictionary || sharedWorker.coursesDictionary.size() == 0) {
            needToGetCourse = true;
        } else {
            // Uses the device's current date, and the comparison is plain string equality. A
            // course stamped with any earlier day's string therefore forces a reload, even if
            // every other course is current.
            String todayString = DateUtility.stringFromDate(new Date(), "yyyy-MM-dd");
            
            // courses must be reloaded if any of them was not fetched today
            for (String key : sharedWorker.coursesDictionary.keySet()) {
                MACourse course = sharedWorker.coursesDictionary.get(key);
                // One stale course is enough, so the scan stops at the first mismatch.
                if (!course.todayString.equals(todayString)) {
                    needToGetCourse = true;
                    break;
                }
            }
        }
        
        if (needToGetCourse == true) {
            if (sharedWorker.coursesLink != null) {
                
                // The download is started before the spinner is shown. Hiding the spinner and
                // starting the wizard afterwards are not handled in this method.
                sharedWorker.getCourses();
                LoadingSpinnerManager.sharedInstance().showSpinner(this);
                
            } else {
                // Without a link no download is attempted. The container stays empty, and back
                // closes the activity because visibleFragment is still null.
                Toast.makeText(this, "Server connection error", Toast.LENGTH_LONG).show();
            }
        } else {
            ret = true;
        }
        
        return ret;
    }

    private void registerReceivers() {
    }

    /**
     * Finishing this activity before starting the preview keeps the wizard off the task, so back
     * from the preview does not return here. The forward slide matches the next-button animation.
     */
    public void openPreviewPlanPage() {

        finish();

        Intent intent = new Intent(this, ActivityPreviewPlan.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /** Step7 is never shown for an ability of 60, 30 or 20 minutes. */
    private boolean skipsStep7() {
        // Read from the shared model at each call, so a change to abilityType on an earlier step
        // changes the route in both directions.
        PlanRequestModel.AbilityType abilityType = sharedWorker.planRequestModel().abilityType;
        return abilityType == PlanRequestModel.AbilityType.kAbilityType_60minutes ||
                abilityType == PlanRequestModel.AbilityType.kAbilityType_30minutes ||
                abilityType == PlanRequestModel.AbilityType.kAbilityType_20minutes;
    }
}
