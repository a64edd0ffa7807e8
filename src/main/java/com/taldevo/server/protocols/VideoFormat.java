/*
 * Carries a video format's width, height, frame rate and bitrate across a Parcel. writeToParcel
 * writes the four ints in that order, and CREATOR reads them back in the same order through the
 * private Parcel constructor.
 */
package com.taldevo.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel field order is width, height, frameRate, bitrate. The constructor and writeToParcel must
 * keep that same order.
 */
public class VideoFormat implements Parcelable {
	public int width;

	public int height;

	public int frameRate;

	public int bitrate;

	public VideoFormat() {}

	/**
	 * Fields are read by position only, so a field added in one place and not the other shifts
	 * every field read after it.
	 */
	private VideoFormat(Parcel p) {
		width = p.readInt();
		height = p.readInt();
		frameRate = p.readInt();
		bitrate = p.readInt();
	}

	@Override
	public int describeContents() {
		// No field holds a file descriptor, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int f) {
		out.writeInt(width);
		out.writeInt(height);
		out.writeInt(frameRate);
		out.writeInt(bitrate);
	}

	public static final Parcelable.Creator<VideoFormat> CREATOR = new Parcelable.Creator<VideoFormat>() {
		public VideoFormat createFromParcel(Parcel p) {
			return new VideoFormat(p);
		}

		public VideoFormat[] newArray(int size) {
			return new VideoFormat[size];
		}
	};
}
