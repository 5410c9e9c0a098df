/*
 * Gson-mapped pair of an audio key and its date, both kept as raw strings from the audio_key and
 * audio_date JSON fields.
 */
package com.quanerel.audioengine.model;

import com.google.gson.annotations.SerializedName;

public class AudioKey {

	@SerializedName("audio_key")
	private String audioKey;
	
	@SerializedName("audio_date")
	private String audioDate;

	public String getAudioKey() {
		return audioKey;
	}

	public void setAudioKey(String audioKey) {
		this.audioKey = audioKey;
	}

	public String getAudioDate() {
		return audioDate;
	}

	public void setAudioDate(String audioDate) {
		this.audioDate = audioDate;
	}
}
