/*
 * Reads the "coid" and "__FKDATA" text of a payment-options reply into fields that start empty;
 * null values are ignored. ParseListOptions and parseChannelList build payment modes and their
 * channels from nested objects, and each expects the parser to be already on the value it reads.
 */
package com.flipkart.api.jackson.response;

import com.flipkart.components.PaymentChannel;
import com.flipkart.components.PaymentMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FkApiResponsePaymentOptions extends FkApiResponse {
	private static String KKeyCoid = "coid";
	private static String KKeyFkData = "__FKDATA";
	private String iCoid = "";
	private String iFkData = "";

	public FkApiResponsePaymentOptions(String aEntity) {
		super(aEntity);
	}

	List<PaymentMode> ParseListOptions(JsonParser parser)
			throws JsonParseException, IOException {
		List<PaymentMode> modeList = new ArrayList<PaymentMode>();

		if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
			// Keys of the outer object are ignored; the next call moves from each key to its mode
			// object.
			while (parser.nextToken() != JsonToken.END_OBJECT) {

				parser.nextToken();

				PaymentMode tmp = new PaymentMode();
				if (parser.getCurrentToken() == JsonToken.START_OBJECT) {

					while (parser.nextToken() != JsonToken.END_OBJECT) {
						String value = parser.getCurrentName();

						if ("mode_name".equals(value)) {
							parser.nextToken();
							String mName = parser.getText();
							tmp.setName(mName);
						} else if ("mode_display".equals(value)) {
							parser.nextToken();
							String dName = parser.getText();
							tmp.setDisplayName(dName);
						} else if ("channels_name_list".equals(value)) {
							parser.nextToken();
							List<PaymentChannel> listC = parseChannelList(parser);
							for (int i = 0; i < listC.size(); i++) {
								tmp.addPaymentChannel(listC.get(i));
							}

						} else {
							parser.skipChildren();
						}

					}

				} else {
					parser.skipChildren();
				}
				// A mode is added even when its value was not an object; it then carries no name
				// or channels.
				modeList.add(tmp);
			}
		} else {
			parser.skipChildren();
		}
		return modeList;
	}

	public String getCoid() {
		return iCoid;
	}

	public String getFkData() {
		return iFkData;
	}

	public List<PaymentChannel> parseChannelList(JsonParser parser)
			throws JsonParseException, IOException {
		List<PaymentChannel> listC = new ArrayList<PaymentChannel>();
		// A JSON null or a non-object value yields an empty list.
		if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
			if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String value = parser.getCurrentName();
					PaymentChannel pc = new PaymentChannel();
					// Each key becomes a channel id: for {"c1":{"name":"Card"}} the result is one
					// channel with id c1 and name Card.
					pc.setId(value);
					if (parser.nextToken() == JsonToken.START_OBJECT) {
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							value = parser.getCurrentName();
							parser.nextToken();
							// A null "name" is not copied.
							if ("name".equals(value)
									&& (parser.getCurrentToken() != JsonToken.VALUE_NULL)) {
								String nam = parser.getText();
								pc.setName(nam);
							}
						}
					} else
						parser.skipChildren();

					// The channel is added even when its value was not an object, carrying only
					// its id.
					listC.add(pc);
				}
			} else {
				parser.skipChildren();
			}
		}
		return listC;
	}

	protected void parseResponse(JsonParser parser) {

		try {
			if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					final String value = parser.getCurrentName();

					if (KKeyCoid.equals(value)) {
						parser.nextToken();
						setCoid(parser.getText());
					} else if (KKeyFkData.equals(value)) {
						parser.nextToken();
						setFkData(parser.getText());
					} else {
						// On the key, skipChildren does nothing; the following pass reaches the
						// value under the same key and skips it if it is nested.
						parser.skipChildren();
					}
				}
			} else {
				parser.skipChildren();
			}
		} catch (JsonParseException je) {

		} catch (IOException ie) {

		}
	}

	/**
	 * A null coid is ignored, keeping the earlier value.
	 */
	public void setCoid(String aCoid) {
		if (aCoid != null) {
			iCoid = aCoid;
		}
	}

	public void setFkData(String aFkData) {
		if (aFkData != null) {
			iFkData = aFkData;
		}
	}

}
