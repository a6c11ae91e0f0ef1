package com.telvedex.data.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Account details sent to the server on sign up (and, with only the e-mail address set, on a
 * password reset). Parcelable so it can travel to the service as an intent extra.
 */
public class User implements Parcelable {

	private String mEmailAddress;
	private String mPassword;
	private String mOriginCode;
	private boolean mReceivePromotionalEmail;
	private boolean mEmailAddressConfirmed;
	private boolean mAcceptTermsAndConditions;

	public User() {
	}

	private User(Parcel in) {
		mEmailAddress = in.readString();
		mPassword = in.readString();
		mOriginCode = in.readString();
		mReceivePromotionalEmail = in.readInt() == 1;
		mEmailAddressConfirmed = in.readInt() == 1;
		mAcceptTermsAndConditions = in.readInt() == 1;
	}

	public String getEmailAddress() {
		return mEmailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		mEmailAddress = emailAddress;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public String getOriginCode() {
		return mOriginCode;
	}

	public void setOriginCode(String originCode) {
		mOriginCode = originCode;
	}

	public boolean isReceivePromotionalEmail() {
		return mReceivePromotionalEmail;
	}

	public void setReceivePromotionalEmail(boolean receivePromotionalEmail) {
		mReceivePromotionalEmail = receivePromotionalEmail;
	}

	public boolean isEmailAddressConfirmed() {
		return mEmailAddressConfirmed;
	}

	public void setEmailAddressConfirmed(boolean emailAddressConfirmed) {
		mEmailAddressConfirmed = emailAddressConfirmed;
	}

	public boolean isAcceptTermsAndConditions() {
		return mAcceptTermsAndConditions;
	}

	public void setAcceptTermsAndConditions(boolean acceptTermsAndConditions) {
		mAcceptTermsAndConditions = acceptTermsAndConditions;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mEmailAddress);
		dest.writeString(mPassword);
		dest.writeString(mOriginCode);
		dest.writeInt(mReceivePromotionalEmail ? 1 : 0);
		dest.writeInt(mEmailAddressConfirmed ? 1 : 0);
		dest.writeInt(mAcceptTermsAndConditions ? 1 : 0);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
