/*
 * Converts Content objects to and from JSON with Gson's streaming API, using snake_case keys such
 * as "cover_url" and "genre_list" in place of the Java field names. Writing emits every list as a
 * JSON array, formats the two date fields with a yyyy-MM-dd pattern and hands each chapter to the
 * chapter adapter given at construction. Reading walks the object's names in whatever order they
 * arrive, routes each value to a Gson instance suited to its type and skips unknown names.
 * Chapters end up carrying the content id whether they come before or after "id".
 */
package com.quanerel.audioengine.model;

import com.quanerel.audioengine.model.util.SeriouslyThoughEmptyStringsAreNotDatesDeserializer;
import com.quanerel.audioengine.model.util.SeriouslyThoughEmptyStringsAreNotLongsDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ContentAdapter extends TypeAdapter<Content> {
	private static final String TAG = "ContentAdapter";
	public static final String STREET_DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Formats street_date and times_bestseller_date on write, and the same pattern is given to the
	 * date deserializer used on read; Locale.US keeps digits and separators independent of the
	 * device locale.
	 */
	private SimpleDateFormat df = new SimpleDateFormat(STREET_DATE_FORMAT, Locale.US);
	private final TypeAdapter<Content> delegate;
	/**
	 * Writes each Chapter inside the "chapters" array; read does not use it and parses chapters
	 * through mGson instead.
	 */
	private final TypeAdapter<Chapter> mChapterDelegate;
	/**
	 * streetDateGson differs from mGson only by its Date deserializer and integerGson only by its
	 * Long deserializer, so each value goes to the instance that handles its type.
	 */
	private Gson mGson, streetDateGson, integerGson;
	private DecimalFormat precision;

	public ContentAdapter(TypeAdapter<Content> delegate, TypeAdapter<Chapter> chapterAdapter) {
		super();
		this.delegate = delegate;
		mChapterDelegate = chapterAdapter;
		GsonBuilder gson = new GsonBuilder();
		mGson = gson.create();
		GsonBuilder dateGSON = new GsonBuilder();
		streetDateGson = dateGSON.registerTypeAdapter(Date.class, new SeriouslyThoughEmptyStringsAreNotDatesDeserializer(STREET_DATE_FORMAT))
		.create();
		GsonBuilder integerGson = new GsonBuilder();
		this.integerGson = integerGson.registerTypeAdapter(Long.class, new SeriouslyThoughEmptyStringsAreNotLongsDeserializer()).create();
		precision = new DecimalFormat("0.00");
		nullSafe();
	}

	@Override
	public void write(JsonWriter out, Content value) throws IOException {
		out.beginObject();
		out.name("abridgement").value(value.abridgement);
		// Both branches write a "chapters" array, so an empty list becomes [] rather than the key
		// being dropped; author, awards, narrator, genre_list and series below follow the same
		// rule.
		if (value.chapters.size()>0) {
			out.name("chapters").beginArray();
			for (Chapter c : value.chapters) 
				mChapterDelegate.write(out, c);
			out.endArray();
		} else out.name("chapters").beginArray().endArray();
		
		if (value.author.size()>0)
			writeStringArray(out.name("author").beginArray(), value.author).endArray();
		else out.name("author").beginArray().endArray();
		
		out.name("actual_size").value(value.size);
		
		if (value.awards.size()>0) 
			writeStringArray(out.name("awards").beginArray(), value.awards).endArray();
		else out.name("awards").beginArray().endArray();
		
		if (value.narrator.size()>0) 
			writeStringArray(out.name("narrator").beginArray(), value.narrator).endArray();
		else out.name("narrator").beginArray().endArray();
		
		if (value.secondaryGenre.size()>0) 
			writeStringArray(out.name("genre_list").beginArray(), value.secondaryGenre).endArray();
		else out.name("genre_list").beginArray().endArray();
		
		if (value.series.size()>0) 
			writeStringArray(out.name("series").beginArray(), value.series).endArray();
		else out.name("series").beginArray().endArray();
		
		out.name("common_core").value(value.commonCore);
		out.name("BISAC1").value(value.bisac1);
		out.name("BISAC2").value(value.bisac2);
		out.name("BISAC3").value(value.bisac3);
		out.name("chapterized").value(value.chapterized);
		out.name("id").value(value.contentId);
		out.name("copyright").value(value.copyright);
		out.name("cover_url").value(value.coverUrl);
		out.name("description").value(value.description);
		out.name("genre").value(value.genre);
		out.name("grade_level").value(value.gradeLevel);
		out.name("language").value(value.language);
		out.name("metadata_sig").value(value.metadataSignature);
		out.name("publisher").value(value.publisher);
		out.name("runtime").value(value.runtime);
		out.name("sample_url").value(value.sampleUrl);
		// Dates are written only when set, so no formatting is attempted on null and the key is
		// simply absent.
		if (value.streetDate!=null)
			out.name("street_date").value(df.format(value.streetDate));
		out.name("sub_title").value(value.subTitle);
		if (value.timesBestSellerDate!=null)
			out.name("times_bestseller_date").value(df.format(value.timesBestSellerDate));
		out.name("title").value(value.title);
		out.name("title_acquisition_status").value(value.titleAcquisitionStastus);
		
		out.endObject();
	}

	@Override
	public Content read(JsonReader in) throws IOException {
		Content obj = new Content();
	    // Each pass consumes one name and exactly one value; every branch must advance past its
	    // value, which is why unknown names fall through to skipValue.
	    in.beginObject();
	    while (in.hasNext()) {
	      String f = in.nextName();
	      if (f.equals("id")) {
			obj.contentId = (String)mGson.fromJson(in, String.class);
			/*
			 * propagate the content id to chapters parsed before it
			 */
			if (obj.chapters !=null) {
				for (Chapter c:obj.chapters) {
					c.contentId = obj.contentId;
				}
			}
	      } else if (f.equals("title")) {
	    	  obj.title = (String)mGson.fromJson(in, String.class);
	      } else if (f.equals("sub_title")) {
	    	  obj.subTitle = (String)mGson.fromJson(in, String.class);
	      } else if (f.equals("series")) {
	    	  obj.series = parseStringArray(in);
	      } else if (f.equals("publisher")) {
	    	  obj.publisher = (String)mGson.fromJson(in, String.class);
	      } else if (f.equals("description")) {
	    	  obj.description = (String)mGson.fromJson(in, String.class);
	      } else if (f.equals("author")) {
	    	  obj.author = parseStringArray(in);
	      } else if (f.equals("narrator")) {
	    	  obj.narrator = parseStringArray(in);
	      } else if (f.equals("chapters")) {
	    	  // A JSON null yields a null array, which becomes an empty list, so obj.chapters is
	    	  // never null after this branch.
	    	  Chapter[] ch = (Chapter[]) mGson.fromJson(in, Chapter[].class);
	    	  if (ch!=null)
	    		  obj.chapters = new ArrayList<Chapter>(Arrays.asList(ch));
	    	  else obj.chapters = new ArrayList<Chapter>();
	    	  // Mirrors the id branch. Example: {"id":"a1","chapters":[{},{}]} stamps "a1" on both
	    	  // chapters here, while the reverse key order stamps them in the id branch.
	    	  if (obj.contentId != null) {
	  			for (Chapter c:obj.chapters) {
	  				c.contentId = obj.contentId;
	  			}
	    	  }
	      } else if (f.equals("chapterized")) {
	    	  obj.chapterized = (Boolean)mGson.fromJson(in, Boolean.class);
	      } else if (f.equals("runtime")) {
	    	  obj.runtime =  (String)mGson.fromJson(in, String.class);
	      } else if (f.equals("genre")) {
	    	  obj.genre = (String)mGson.fromJson(in, String.class);
	      } else if (f.equals("genre_list")) {
	    	  obj.secondaryGenre = parseStringArray(in);
	      } else if (f.equals("cover_url")) {
	    	  obj.coverUrl = (String)mGson.fromJson(in, String.class);
	      } else if (f.equals("sample_url")) {
	    	  obj.sampleUrl =  (String)mGson.fromJson(in, String.class);
	      } else if (f.equals("street_date")) {
	    	  obj.streetDate = (Date)streetDateGson.fromJson(in, Date.class);
	      } else if (f.equals("times_bestseller_date")) {
	    	  obj.timesBestSellerDate = (Date)streetDateGson.fromJson(in, Date.class);
	      } else if (f.equals("language")) {
	    	  obj.language = (String)mGson.fromJson(in, String.class);
	      } else if (f.equals("grade_level")) {
	    	  obj.gradeLevel = (String)mGson.fromJson(in, String.class);
	      } else if (f.equals("abridgement")) {
	    	  obj.abridgement = (String)mGson.fromJson(in, String.class);
	      } else if (f.equals("BISAC1")) {
	    	  obj.bisac1 = (String)mGson.fromJson(in, String.class);
	      } else if (f.equals("BISAC2")) {
	    	  obj.bisac2 = (String)mGson.fromJson(in, String.class);
	      } else if (f.equals("BISAC3")) {
	    	  obj.bisac3 = (String)mGson.fromJson(in, String.class);
	      } else if (f.equals("metadata_sig")) {
	    	  obj.metadataSignature = (String)mGson.fromJson(in, String.class);
	      } else if (f.equals("title_acquisition_status")) {
	    	  obj.titleAcquisitionStastus = (String)mGson.fromJson(in, String.class);
	      } else if (f.equals("actual_size")) {
	    	  // integerGson registers its deserializer for Long, which this call asks for.
	    	  Long size = (Long)integerGson.fromJson(in, Long.class);
	    	  obj.size = size;
	      } else if (f.equals("copyright")) {
	    	  obj.copyright = (String)mGson.fromJson(in, String.class);
	      } else if (f.equals("awards")) {
			obj.awards= parseStringArray(in);
	      } else {
	        // Skips the whole value, nested arrays or objects included, keeping the reader aligned
	        // on the next name.
	        in.skipValue();
	      }
	    }
	    in.endObject();
	    return obj;
	}
	
	/**
	 * Reads one JSON array of strings into a mutable ArrayList. Example: ["A","B"] gives a
	 * two-element list, and null gives an empty list, so list fields set from here are never null.
	 */
	private List<String> parseStringArray(JsonReader in) {
		List<String> parsed;
		String[] ss = (String[])mGson.fromJson(in, String[].class);
		if (ss!=null)
			parsed = new ArrayList<String>(Arrays.asList(ss));
		else parsed = new ArrayList<String>();
		return parsed;
	}

	/**
	 * The caller must already have begun the array; the same writer is returned so the caller can
	 * chain endArray(), and an empty list writes nothing, leaving [].
	 */
	private JsonWriter writeStringArray(JsonWriter out, List<String> values) throws IOException {
		for (String s : values)
			out.value(s);
		return out;
	}
}
