/*
 * Holds the content provider authority name as one shared constant.
 */
package com.quanerel.audioengine;

public class Authority
{
	public static final String CONTENT_AUTHORITY = "es.velvitro.audioengine.contentprovider";
}
