/*
 * Carries a location's speed and accuracy as whole numbers so they can travel in a Parcel. It can
 * be built from a Location or read back through CREATOR.
 */
package com.solvalix.StrelkaGPS;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class LocationSample implements Parcelable
{
	int speedKmh;
	int accuracy;

	LocationSample(Location loc)
	{
		if (loc != null)
		{
			// Converts m/s to km/h and truncates, so 10 m/s becomes 36. A null location leaves
			// both fields at 0.
			speedKmh = (int) (loc.getSpeed() * 3.6f);
			accuracy = (int) loc.getAccuracy();
		}
	}

	LocationSample(Parcel in)
	{
		// The read order must match writeToParcel: speed first, then accuracy.
		speedKmh = in.readInt();
		accuracy = in.readInt();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(speedKmh);
		dest.writeInt(accuracy);
	}

	/**
	 * Both overridden methods delegate to the named helpers.
	 */
	public static final Parcelable.Creator<LocationSample> CREATOR = new Parcelable.Creator()
	{
		public LocationSample readFromParcel(Parcel in)
		{
			return new LocationSample(in);
		}

		public LocationSample[] createArray(int size)
		{
			return new LocationSample[size];
		}

		@Override
		public LocationSample createFromParcel(Parcel source)
		{
			return readFromParcel(source);
		}

		@Override
		public LocationSample[] newArray(int size)
		{
			return createArray(size);
		}
	};
}
