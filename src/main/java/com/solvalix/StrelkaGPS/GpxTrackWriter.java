/*
 * Records a GPS track as a GPX 1.1 file in the app's GPX directory, one file per writer, named
 * after the local creation time. Calls must go in the order startTrack, writePoint any number of
 * times, then endTrack, which writes the header, the points and the closing tags. Each point
 * carries coordinates and extension values read from static GPSService fields and the service's
 * controller reading. When external storage is not mounted no file is chosen, and every method
 * then writes nothing.
 */
package com.solvalix.StrelkaGPS;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class GpxTrackWriter
{
	File gpxFile = null;
	FileWriter writer = null;
	SimpleDateFormat sdf1;
	GPSService service;
	int points=0;
	
	GpxTrackWriter(GPSService service)
	{
		this.service=service;

		String tz = "UTC";
		try
		{
			// Integer division drops fractional offsets, so a raw offset of 5.5 h gives 5 and a
			// zone ID of "UTC+5".
			int tz_h = Calendar.getInstance().getTimeZone().getRawOffset() / (60 * 60 * 1000);
			if (tz_h > 0) tz += "+" + tz_h;
			if (tz_h < 0) tz += "-" + tz_h;
		}
		catch (Exception e)
		{
		}
		sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); //UTC
		sdf1.setTimeZone(TimeZone.getTimeZone(tz));

		try
		{
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				Calendar c = Calendar.getInstance();
				// Gives names like strelka_2020-01-31_14-05-09.gpx.
				String fileName = String.format("strelka_%tF_%tH-%tM-%tS.gpx", c, c, c, c);
				gpxFile = new File(StrelkaApplication.getGpxDir(), fileName);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void startTrack()
	{
		if (gpxFile != null)
		{
			try
			{
				// An existing file is appended to rather than truncated, so a second startTrack
				// adds another header to the same file.
				if (!gpxFile.exists())
					writer = new FileWriter(gpxFile);
				else
					writer = new FileWriter(gpxFile, true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (writer != null)
		{
			String version = "";
			try
			{
				PackageInfo pinfo = service.getPackageManager().getPackageInfo(service.getPackageName(), 0);
				version = pinfo.versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				AppLogger.logException(e);
			}
			if (version == null) version = "";

			StringBuilder pts = new StringBuilder();
			pts.append("<?xml version='1.0' encoding='UTF-8'?>\n");
			pts.append("<gpx xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' version='1.1' ");
			pts.append("xmlns='http://www.topografix.com/GPX/1/1' creator='Strelka Android' ");
			pts.append("xsi:schemaLocation='http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd'>\n");
			pts.append("<info>Strelka: "+version+", Android:"+Build.VERSION.RELEASE+"(SDK:"+Build.VERSION.SDK_INT+"), Dev:"+ Build.MANUFACTURER+" "+ Build.MODEL+"</info>\n");
			pts.append("<trk>\n\t<trkseg>\n");

			try
			{
				writer.append(pts);
			}
			catch (IOException e)
			{
			}
		}
		points = 0;
	}

	public void writePoint(Location point, String tags)
	{
		if (writer != null)
		{
			StringBuilder pts = new StringBuilder();
			pts.append("\t\t<trkpt ");
			pts.append(String.format(Locale.US, "lat='%.7f' lon='%.7f'>\n", point.getLatitude(), point.getLongitude()));
			// Stamps the point with the current wall-clock time rather than the fix's own time.
			pts.append("\t\t\t<time>").append(sdf1.format(System.currentTimeMillis())).append("</time>\n");
			pts.append("\t\t\t<sat>").append(GPSService.satsUsed).append("</sat>\n");
			pts.append("\t\t\t<extensions>\n");
			pts.append("\t\t\t\t<satall>").append(GPSService.weakSats).append("</satall>\n");
			pts.append("\t\t\t\t<speedkmh>").append(GPSService.lastSpeed).append("</speedkmh>\n");
			pts.append("\t\t\t\t<speed>").append(String.format(Locale.US, "%.2f", point.getSpeed())).append("</speed>\n");
			pts.append("\t\t\t\t<a>").append(String.format(Locale.US, "%.2f", GPSService.lastBearing)).append("</a>\n");
			pts.append("\t\t\t\t<alt>").append(String.format(Locale.US, "%.1f", point.getAltitude())).append("</alt>\n");
			pts.append("\t\t\t\t<acc>").append(String.format(Locale.US, "%.1f", point.getAccuracy())).append("</acc>\n");
			pts.append("\t\t\t\t<quality>").append(GPSService.fixValid).append("</quality>\n");

			if(service!=null&&service.controller!=null&&service.controller.reading!=null)
			{
				pts.append("\t\t\t\t<r>").append(service.controller.reading.getValue()).append("</r>\n");
			}

			// tags must be non-null. An empty string omits the ti element.
			if(tags.length() > 0)
			{
				pts.append("\t\t\t\t<ti>").append(tags).append("</ti>\n");
			}

			pts.append("\t\t\t</extensions>\n");
			pts.append("\t\t</trkpt>\n");
			try
			{
				writer.append(pts);
				// Post-increment compares the old count, so a flush happens on every 12th point
				// (old values 0 to 10 pass, 11 flushes and resets).
				if(points++ > 10)
				{
					points = 0;
					writer.flush();
				}
			}
			catch (IOException e)
			{
				AppLogger.logException(e);
			}
		}
	}

	/**
	 * Writes the closing tags, then flushes and always closes the writer, whether or not the
	 * append succeeded.
	 */
	public void endTrack()
	{
		if (writer != null)
		{
			StringBuilder pts = new StringBuilder();
			pts.append("\t</trkseg>\n");
			pts.append("</trk>\n");
			pts.append("</gpx>");

			try
			{
				writer.append(pts);
				writer.flush();
			}
			catch (IOException e)
			{
			}
			finally
			{
				try
				{
					writer.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

}
