/*
 * Holds one training-plan request as public fields that callers read and write directly: athlete
 * profile, why they train, target race and time, current ability, runs per week, intensity,
 * long-run weekday and a shift setting. Each choice is an enum whose Nil value marks "not
 * answered", and clearSavedValues puts every answer back to its starting default. The two label
 * methods turn race and ability values into localized strings through the stored Context. The
 * three minimum-date methods look up the chosen race's course in the shared course map and parse
 * one of its earliest-start dates. Copies are made either as a new instance or by overwriting an
 * existing one.
 */
package com.zallavex.structure.model;

import android.content.Context;
import android.content.res.Resources;

import com.telvedex.myasics.R;
import com.zallavex.library.DateUtility;

import java.util.Date;

public class PlanRequestModel {
    
    /**
     * kGender_Nil is the unanswered state that clearSavedValues restores; the gender field itself
     * is null until it is set or cleared.
     */
    public enum Gender {
        kGender_Nil,
        kGender_Guy,
        kGender_Girl
    }
    
    public enum TrainingReason {
        kTrainingReason_Nil,
        kTrainingReason_ForRace,
        kTrainingReason_ImproveMySkills
    }
    
    /**
     * Either a race distance the athlete has run or one of three time-based levels;
     * minimumDateCalculation treats the three time-based values as beginner levels and every other
     * value, Nil included, as experienced.
     */
    public enum AbilityType {
        kAbilityType_Nil,
        kAbilityType_Marathon,
        kAbilityType_Half,
        kAbilityType_10km,
        kAbilityType_5km,
        kAbilityType_60minutes,
        kAbilityType_30minutes,
        kAbilityType_20minutes
    }
    
    /**
     * Each non-Nil value maps to one course key in the minimum-date methods: full, half, 10km,
     * 5km, 10mi and 5mi, in declaration order.
     */
    public enum RaceType {
        kRaceType_Nil,
        kRaceType_Marathon,
        kRaceType_Half,
        kRaceType_10km,
        kRaceType_5km,
        kRaceType_10miles,
        kRaceType_5miles
    }
    
    /**
     * clearSavedValues picks Promising as the default here, not Nil.
     */
    public enum TrainingIntensity {
        kTrainingIntensity_Nil,
        kTrainingIntensity_Mild,
        kTrainingIntensity_Promising,
        kTrainingIntensity_Difficult
    }
    
    /**
     * Unlike the other enums, Nil sits last, so ordinals run from Sunday 0 through Saturday 6 and
     * Nil is 7; clearSavedValues defaults to Sunday.
     */
    public enum LongRunDayOfWeek {
        kLongRunDayOfWeek_Sunday,
        kLongRunDayOfWeek_Monday,
        kLongRunDayOfWeek_Tuesday,
        kLongRunDayOfWeek_Wednesday,
        kLongRunDayOfWeek_Thursday,
        kLongRunDayOfWeek_Friday,
        kLongRunDayOfWeek_Saturday,
        kLongRunDayOfWeek_Nil
    }
    
    /**
     * Used only to reach string resources in the two label methods, so it must be non-null before
     * either is called; the copy constructor shares it, while copyFromPlanRequestModel leaves the
     * target's own value in place.
     */
    Context context;
    
    // Athlete profile
    public String firstName = "";
    public String lastName = "";
    public Date birthDay = null;
    /**
     * age is stored apart from birthDay and nothing here derives one from the other;
     * clearSavedValues leaves it unchanged.
     */
    public int age;
    public Gender gender;
    
    // Training reason
    public TrainingReason trainingReason = TrainingReason.kTrainingReason_Nil;
    
    // Race type
    public RaceType raceType = RaceType.kRaceType_Nil;
    public Date raceDate = null;
    /**
     * The target time is split into three parts; clearSavedValues sets all of them to -1 to mean
     * no time entered, while a new instance starts them at 0.
     */
    public int raceTargetTimeHour;
    public int raceTargetTimeMinute;
    public int raceTargetTimeSecond;
    
    // Ability
    public AbilityType abilityType;
    public int raceAbilityTimeHour;
    public int raceAbilityTimeMinute;
    public int raceAbilityTimeSecond;
    
    // Number of runs
    public int numOfRuns;
    
    // Training intensity
    public TrainingIntensity intensity;
    
    // Long run day of week
    public LongRunDayOfWeek longRunDayOfWeek;
    
    // Shift
    public int shift;
    public boolean isSomedaySpecified;
    
    // Constructor
    public PlanRequestModel(Context context)
    {
        super();
        this.context = context;
    }
    
    /**
     * Builds a field-by-field copy that also shares the source's Context. The Date fields are
     * copied as references, so the copy and the source point to the same birthDay and raceDate
     * objects.
     */
    public PlanRequestModel(PlanRequestModel copyFrom)
    {
        context = copyFrom.context;
        
        // Athlete profile
        firstName = copyFrom.firstName;
        lastName = copyFrom.lastName;
        birthDay = copyFrom.birthDay;
        age = copyFrom.age;
        gender = copyFrom.gender;
        
        // Training reason
        trainingReason = copyFrom.trainingReason;
        
        // Race type
        raceType = copyFrom.raceType;
        raceDate = copyFrom.raceDate;
        raceTargetTimeHour = copyFrom.raceTargetTimeHour;
        raceTargetTimeMinute = copyFrom.raceTargetTimeMinute;
        raceTargetTimeSecond = copyFrom.raceTargetTimeSecond;
        
        // Ability
        abilityType = copyFrom.abilityType;
        raceAbilityTimeHour = copyFrom.raceAbilityTimeHour;
        raceAbilityTimeMinute = copyFrom.raceAbilityTimeMinute;
        raceAbilityTimeSecond = copyFrom.raceAbilityTimeSecond;
        
        // Number of runs
        numOfRuns = copyFrom.numOfRuns;
        
        // Training intensity
        intensity = copyFrom.intensity;
        
        // Long run day of week
        longRunDayOfWeek = copyFrom.longRunDayOfWeek;
        
        // Shift
        shift = copyFrom.shift;
        isSomedaySpecified = copyFrom.isSomedaySpecified;
    }
    
    /**
     * Overwrites every answer with the source's values but keeps this instance's own Context,
     * unlike the copy constructor; Date fields are shared by reference in the same way. A new
     * field must be added both here and in the copy constructor, or copies will silently drop it.
     */
    public void copyFromPlanRequestModel(PlanRequestModel copyFrom)
    {
        // Athlete profile
        firstName = copyFrom.firstName;
        lastName = copyFrom.lastName;
        birthDay = copyFrom.birthDay;
        age = copyFrom.age;
        gender = copyFrom.gender;
        
        // Training reason
        trainingReason = copyFrom.trainingReason;
        
        // Race type
        raceType = copyFrom.raceType;
        raceDate = copyFrom.raceDate;
        raceTargetTimeHour = copyFrom.raceTargetTimeHour;
        raceTargetTimeMinute = copyFrom.raceTargetTimeMinute;
        raceTargetTimeSecond = copyFrom.raceTargetTimeSecond;
        
        // Ability
        abilityType = copyFrom.abilityType;
        raceAbilityTimeHour = copyFrom.raceAbilityTimeHour;
        raceAbilityTimeMinute = copyFrom.raceAbilityTimeMinute;
        raceAbilityTimeSecond = copyFrom.raceAbilityTimeSecond;
        
        // Number of runs
        numOfRuns = copyFrom.numOfRuns;
        
        // Training intensity
        intensity = copyFrom.intensity;
        
        // Long run day of week
        longRunDayOfWeek = copyFrom.longRunDayOfWeek;
        
        // Shift
        shift = copyFrom.shift;
        isSomedaySpecified = copyFrom.isSomedaySpecified;
    }
    
    /**
     * Resets the answers to their starting state: Nil for unanswered enums, null dates, -1 for
     * unset times, and defaults of four runs, Promising intensity, a Sunday long run and shift 0.
     */
    public void clearSavedValues()
    {
        // Athlete profile
        firstName = "";
        lastName = "";
        birthDay = null;
        gender = Gender.kGender_Nil;
        
        // Training reason
        trainingReason = TrainingReason.kTrainingReason_Nil;
        
        // Race type
        raceType = RaceType.kRaceType_Nil;
        raceDate = null;
        // -1 rather than 0, so an unset time can be told apart from a real zero part such as the
        // minutes in 3h 00m 00s.
        raceTargetTimeHour = -1;
        raceTargetTimeMinute = -1;
        raceTargetTimeSecond = -1;
        
        // Ability
        abilityType = AbilityType.kAbilityType_Nil;
        raceAbilityTimeHour = -1;
        raceAbilityTimeMinute = -1;
        raceAbilityTimeSecond = -1;
        
        // Number of runs
        numOfRuns = 4;
        
        // Training intensity
        intensity = TrainingIntensity.kTrainingIntensity_Promising;
        
        // Long run day of week
        longRunDayOfWeek = LongRunDayOfWeek.kLongRunDayOfWeek_Sunday;
        
        // Shift
        shift = 0;
        isSomedaySpecified = false;
    }
    
    /**
     * Returns the localized label for a race type, or an empty string for Nil; it reads resources
     * through context, so context must be set.
     */
    public String raceStringFromRaceType(RaceType raceType)
    {
        Resources res = context.getResources();
        String raceString = "";
        
        switch (raceType) {
            case kRaceType_Nil:
                raceString = "";
                break;
                
            case kRaceType_Marathon:
                raceString = res.getString(R.string.Full_marathon);
                break;
                
            case kRaceType_Half:
                raceString = res.getString(R.string.Half_marathon);
                break;
                
            case kRaceType_10km:
                raceString = res.getString(R.string._10_km);
                break;
                
            case kRaceType_5km:
                raceString = res.getString(R.string._5_km);
                break;
                
            case kRaceType_10miles:
                raceString = res.getString(R.string._10_miles);
                break;
                
            case kRaceType_5miles:
                raceString = res.getString(R.string._5_miles);
                break;
                
            // None of the current constants reach this branch, because each has its own case; a
            // constant added later without a case would get an empty label.
            default:
                raceString = "";
        }
        
        return raceString;
    }
    
    /**
     * Shares the marathon, half, 10 km and 5 km labels with raceStringFromRaceType; each of the
     * three time-based levels uses its own resource.
     */
    public String abilityStringFromAbilityType(AbilityType abilityType)
    {
        Resources res = context.getResources();
        String abilityString = "";
        
        switch (abilityType) {
            case kAbilityType_Nil:
                abilityString = "";
                break;
                
            case kAbilityType_Marathon:
                abilityString = res.getString(R.string.Full_marathon);
                break;
                
            case kAbilityType_Half:
                abilityString = res.getString(R.string.Half_marathon);
                break;
                
            case kAbilityType_10km:
                abilityString = res.getString(R.string._10_km);
                break;
                
            case kAbilityType_5km:
                abilityString = res.getString(R.string._5_km);
                break;
                
            case kAbilityType_60minutes:
                abilityString = res.getString(R.string._30x60_minutes);
                break;
                
            case kAbilityType_30minutes:
                abilityString = res.getString(R.string._20x30_minutes);
                break;
                
            case kAbilityType_20minutes:
                abilityString = res.getString(R.string.Less_than_20_minutes);
                break;
                
            default:
                abilityString = "";
        }
        
        return abilityString;
    }
    
    /**
     * Returns the current time when no course map is loaded or the race type has no course;
     * otherwise it parses the course's experienced-runner minimum date with the yyyy-MM-dd
     * pattern. For example, kRaceType_10miles looks up key 10mi and returns that course's
     * minDateForExperienced.
     */
    public Date minimumDateForExperience(SharedWorker sharedWorker)
    {
        // The fallback is now, built before the lookup so that every early return has a date.
        Date minDate = new Date();
        
        if (sharedWorker.coursesDictionary != null)
        {
            MACourse course = null;
            
            switch (raceType) {
                case kRaceType_Marathon:
                    course = sharedWorker.coursesDictionary.get("full");
                    break;
                    
                case kRaceType_Half:
                    course = sharedWorker.coursesDictionary.get("half");
                    break;
                    
                case kRaceType_10km:
                    course = sharedWorker.coursesDictionary.get("10km");
                    break;
                    
                case kRaceType_5km:
                    course = sharedWorker.coursesDictionary.get("5km");
                    break;
                    
                case kRaceType_10miles:
                    course = sharedWorker.coursesDictionary.get("10mi");
                    break;
                    
                case kRaceType_5miles:
                    course = sharedWorker.coursesDictionary.get("5mi");
                    break;
                    
                // Nil leaves course null, so the current time is kept when courses are loaded
                // but no race is chosen.
                default:
                    break;
            }
            
            // A key missing from the map also gives null here, so a missing course falls back to
            // now in the same way as Nil.
            if (course == null) return minDate;
            String minDateString = course.minDateForExperienced;
            minDate = DateUtility.dateFromString(minDateString, "yyyy-MM-dd");
        }
        
        return minDate;
    }
    
    /**
     * Same lookup as minimumDateForExperience, but reads the course's minDateForBegginer1 field,
     * which minimumDateCalculation also uses for kAbilityType_20minutes.
     */
    public Date minimumDateForBeginner1(SharedWorker sharedWorker)
    {
        Date minDate = new Date();
        
        if (sharedWorker.coursesDictionary != null)
        {
            MACourse course = null;
            
            switch (raceType) {
                case kRaceType_Marathon:
                    course = sharedWorker.coursesDictionary.get("full");
                    break;
                    
                case kRaceType_Half:
                    course = sharedWorker.coursesDictionary.get("half");
                    break;
                    
                case kRaceType_10km:
                    course = sharedWorker.coursesDictionary.get("10km");
                    break;
                    
                case kRaceType_5km:
                    course = sharedWorker.coursesDictionary.get("5km");
                    break;
                    
                case kRaceType_10miles:
                    course = sharedWorker.coursesDictionary.get("10mi");
                    break;
                    
                case kRaceType_5miles:
                    course = sharedWorker.coursesDictionary.get("5mi");
                    break;
                    
                default:
                    break;
            }
            
            if (course == null) return minDate;
            String minDateString = course.minDateForBegginer1;
            minDate = DateUtility.dateFromString(minDateString, "yyyy-MM-dd");
        }
        
        return minDate;
    }
    
    /**
     * Combines the lookups: it finds the course for raceType as the other minimum-date methods do,
     * then chooses which of that course's four minimum dates applies from abilityType. For
     * example, kRaceType_Half with kAbilityType_30minutes reads course key half and parses its
     * minDateForBegginer2.
     */
    public Date minimumDateCalculation(SharedWorker sharedWorker)
    {
        Date minDate = new Date();
        
        if (sharedWorker.coursesDictionary != null)
        {
            MACourse course = null;
            
            // Get correspond course
            switch (raceType) {
                case kRaceType_Marathon:
                    course = sharedWorker.coursesDictionary.get("full");
                    break;
                    
                case kRaceType_Half:
                    course = sharedWorker.coursesDictionary.get("half");
                    break;
                    
                case kRaceType_10km:
                    course = sharedWorker.coursesDictionary.get("10km");
                    break;
                    
                case kRaceType_5km:
                    course = sharedWorker.coursesDictionary.get("5km");
                    break;
                    
                case kRaceType_10miles:
                    course = sharedWorker.coursesDictionary.get("10mi");
                    break;
                    
                case kRaceType_5miles:
                    course = sharedWorker.coursesDictionary.get("5mi");
                    break;
                    
                default:
                    break;
            }
            
            if (course == null) return minDate;
            // abilityType must be set, or reset by clearSavedValues, before this runs, because
            // switching on a null enum throws NullPointerException and nothing here catches it.
            switch (abilityType) {
                // 60 minutes maps to beginner level 3, 30 minutes to level 2 and 20 minutes to
                // level 1, so a longer time-based ability gets a higher level number.
                case kAbilityType_60minutes:
                {
                    String minDateString = course.minDateForBegginer3;
                    minDate = DateUtility.dateFromString(minDateString, "yyyy-MM-dd");
                }
                break;
                    
                case kAbilityType_30minutes:
                {
                    String minDateString = course.minDateForBegginer2;
                    minDate = DateUtility.dateFromString(minDateString, "yyyy-MM-dd");
                }
                break;
                    
                case kAbilityType_20minutes:
                {
                    String minDateString = course.minDateForBegginer1;
                    minDate = DateUtility.dateFromString(minDateString, "yyyy-MM-dd");
                }
                break;
                    
                // Nil and every distance-based ability count as experienced.
                default:
                {
                    String minDateString = course.minDateForExperienced;
                    minDate = DateUtility.dateFromString(minDateString, "yyyy-MM-dd");
                }
                break;
            }
        }
        
        return minDate;
    }
    
}
