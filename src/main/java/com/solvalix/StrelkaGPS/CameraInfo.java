/*
 * Carries two satellite counts between components through a Parcel: writeToParcel writes them in a
 * fixed order, and CREATOR rebuilds the object with the Parcel constructor, which reads them back
 * in that same order.
 */
package com.solvalix.StrelkaGPS;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parcelable snapshot of the satellite counts: satellites used in the fix and weak ones.
 */
public class CameraInfo implements Parcelable
{
	int satsUsed;
	int satsWeak;

	CameraInfo(int satsUsed, int satsWeak)
	{
		this.satsUsed = satsUsed;
		this.satsWeak = satsWeak;
	}

	/**
	 * Reads in the order writeToParcel writes, used count first; swapping the two reads would
	 * exchange the counts silently.
	 */
	CameraInfo(Parcel in)
	{
		satsUsed = in.readInt();
		satsWeak = in.readInt();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(satsUsed);
		dest.writeInt(satsWeak);
	}

	public static final Parcelable.Creator<CameraInfo> CREATOR = new Parcelable.Creator<CameraInfo>()
	{
		@Override
		public CameraInfo createFromParcel(Parcel source)
		{
			return new CameraInfo(source);
		}

		@Override
		public CameraInfo[] newArray(int size)
		{
			return new CameraInfo[size];
		}
	};
}
