package com.solvalix.StrelkaGPS;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A parcelable snapshot of the alert list for the panel: the first alert in full (the current one
 * is kept at the top of the list) and the distances and types of up to three more.
 */
public class AlertInfo implements Parcelable
{
	int alertCount;
	int speed;
	String type = "";
	int subtype;
	int highlight;
	int averageSpeed;
	int distance;
	int zoneRest;
	int zoneLength;
	int speedLimit;
	int direction;
	float angle;
	float angleRange;
	String description = "";
	int distance2, distance3, distance4;
	String type2 = "", type3 = "", type4 = "";

	/**
	 * An empty info: no alerts.
	 */
	AlertInfo()
	{
	}

	/**
	 * A null or empty list gives an info with no alerts.
	 */
	AlertInfo(ArrayList<TrackedPoint> alerts, int speed)
	{
		this.speed = speed;
		if (alerts == null || alerts.size() == 0 || alerts.get(0) == null)
			return;
		alertCount = alerts.size();
		TrackedPoint point = alerts.get(0);
		type = point.label;
		// A suppressed moving point is shown with the 927 icon and title.
		if (point instanceof MovingPoint) {
			subtype = ((MovingPoint) point).suppressed ? 1 : 0;
			averageSpeed = ((MovingPoint) point).getCurrentSpeed();
		}
		highlight = point.zone == 1 ? 1 : 0;
		distance = point.distance;
		zoneRest = point.passCount;
		zoneLength = point.threshold;
		speedLimit = point.speed;
		direction = point.ttl;
		angle = point.angle;
		angleRange = point.offset;
		description = point.note;
		if (alertCount > 1 && alerts.get(1) != null) {
			distance2 = alerts.get(1).distance;
			type2 = alerts.get(1).label;
		}
		if (alertCount > 2 && alerts.get(2) != null) {
			distance3 = alerts.get(2).distance;
			type3 = alerts.get(2).label;
		}
		if (alertCount > 3 && alerts.get(3) != null) {
			distance4 = alerts.get(3).distance;
			type4 = alerts.get(3).label;
		}
	}

	/**
	 * The read order must match writeToParcel.
	 */
	AlertInfo(Parcel in)
	{
		alertCount = in.readInt();
		speed = in.readInt();
		type = in.readString();
		subtype = in.readInt();
		highlight = in.readInt();
		averageSpeed = in.readInt();
		distance = in.readInt();
		zoneRest = in.readInt();
		zoneLength = in.readInt();
		speedLimit = in.readInt();
		direction = in.readInt();
		angle = in.readFloat();
		angleRange = in.readFloat();
		description = in.readString();
		distance2 = in.readInt();
		distance3 = in.readInt();
		distance4 = in.readInt();
		type2 = in.readString();
		type3 = in.readString();
		type4 = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(alertCount);
		dest.writeInt(speed);
		dest.writeString(type);
		dest.writeInt(subtype);
		dest.writeInt(highlight);
		dest.writeInt(averageSpeed);
		dest.writeInt(distance);
		dest.writeInt(zoneRest);
		dest.writeInt(zoneLength);
		dest.writeInt(speedLimit);
		dest.writeInt(direction);
		dest.writeFloat(angle);
		dest.writeFloat(angleRange);
		dest.writeString(description);
		dest.writeInt(distance2);
		dest.writeInt(distance3);
		dest.writeInt(distance4);
		dest.writeString(type2);
		dest.writeString(type3);
		dest.writeString(type4);
	}

	public static final Parcelable.Creator<AlertInfo> CREATOR = new Parcelable.Creator<AlertInfo>()
	{
		@Override
		public AlertInfo createFromParcel(Parcel source)
		{
			return new AlertInfo(source);
		}

		@Override
		public AlertInfo[] newArray(int size)
		{
			return new AlertInfo[size];
		}
	};
}
