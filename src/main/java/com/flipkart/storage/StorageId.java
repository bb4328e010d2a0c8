/*
 * Turns a JSON text of the form [{"source":…,"vertical":…,"id":…}, …] into a list of StorageSource
 * objects and writes that list back out with the same three keys, so a parsed id serializes to an
 * equivalent array. Parsing streams tokens: the constructor checks for the opening array, and
 * parseStorageId consumes exactly one object per call. The list can also be supplied directly, and
 * getSources hands out that same list.
 */
package com.flipkart.storage;

import com.flipkart.storage.components.StorageSource;
import com.flipkart.storage.exceptions.BadStorageIdException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageId {
	/**
	 * These key names are shared by the parser and serialize, so changing one changes both the
	 * accepted and the produced format.
	 */
	public static String KKeySource = "source";
	public static String KKeyVertical = "vertical";
	public static String KKeyId = "id";

	private List<StorageSource> iStorageSources;
	
	public StorageId() {
		iStorageSources = new ArrayList<StorageSource>();
	}

	public StorageId(String aStorageIdString) throws JsonParseException, IOException, BadStorageIdException {
		iStorageSources = new ArrayList<StorageSource>();
		JsonParser jsonParser = new JsonFactory().createJsonParser(aStorageIdString);

		// Anything but a top-level array, such as "{}" or a bare string, is rejected before any
		// object is read.
		if(jsonParser.nextToken() != JsonToken.START_ARRAY)
			throw new BadStorageIdException("Invalid storage id string");

		// Each token reached here should open an object; parseStorageId checks that itself, so an
		// element like 5 throws.
		while(jsonParser.nextToken() != JsonToken.END_ARRAY) {
			iStorageSources.add(parseStorageId(jsonParser));
		}
	}

	public StorageId(List<StorageSource> aStorageSources) {
		iStorageSources = aStorageSources;
	}

	private StorageSource parseStorageId(JsonParser aJsonParser) throws BadStorageIdException, JsonParseException, IOException {
		if(aJsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
			throw new BadStorageIdException("Invalid storage id string");
		}
		String storageSource = null;
		String vertical = null;
		String id = null;
		while(aJsonParser.nextToken() != JsonToken.END_OBJECT) {
			String namefield = aJsonParser.getCurrentName();
			// Moves from the field name onto its value, so getText and skipChildren act on the
			// value.
			aJsonParser.nextToken();
			if(namefield.equals(StorageId.KKeySource)) {
				storageSource = aJsonParser.getText();
			} else if(namefield.equals(StorageId.KKeyVertical)) {
				vertical = aJsonParser.getText();
			} else if(namefield.equals(KKeyId)) {
				id = aJsonParser.getText();
			} else {
				// Unknown keys are ignored, and skipChildren also steps over a nested object or
				// array value.
				aJsonParser.skipChildren();
			}
		}
		// Source and vertical must be non-empty, but id only has to be present, so "id":"" is
		// accepted.
		if(storageSource==null || storageSource.length()==0 || vertical==null || vertical.length()==0 || id==null) {
			throw new BadStorageIdException("Invalid storage id string");
		}
		StorageSource source = new StorageSource(storageSource, vertical, id);
		return source;
	}

	public List<StorageSource> getSources() {
		return iStorageSources;
	}

	public String serialize() throws JSONException {
		// The list is null only if null was passed to the list constructor; an empty list gives
		// "[]".
		if(iStorageSources != null) {
			JSONArray retArray = new JSONArray();
			for(int i=0; i<iStorageSources.size(); ++i) {
				StorageSource source = iStorageSources.get(i);
				JSONObject storageObj = new JSONObject();
				storageObj.put(StorageId.KKeySource, source.getStorageSource());
				storageObj.put(StorageId.KKeyVertical, source.getVertical());
				storageObj.put(StorageId.KKeyId, source.getId());
				retArray.put(storageObj);
			}
			return retArray.toString();

		} else {
			return null;
		}
	}

}
