/*
 * Reads one album object from a Jackson streaming parser positioned on its START_OBJECT, filling
 * an Album with id, title, images keyed by size, a rating, contributors and an artist. When the
 * parser is not on an object, the value is skipped and null is returned. Unknown fields and
 * unexpected shapes are passed over with skipChildren, so parsing ends on the album's END_OBJECT.
 */
package com.flipkart.api.jackson;

import com.flipkart.components.Album;
import com.flipkart.components.ProductImage;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class JsonRecommendationDeserializer extends JsonDeserializer {

	public static Album parseAlbum(JsonParser jp) throws JsonParseException, IOException {
		Album album = new Album();
		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			jp.skipChildren();
			return null;
		}

		// Each outer field is seen twice, once on its FIELD_NAME token and once on its value
		// token, because getCurrentName returns the field name for both. Setters such as setId
		// therefore run first with the name and then with the value, which wins. Containers are
		// entered only on the value pass.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String product_definition = jp.getCurrentName();

			if ("id".equals(product_definition)) {
				String product_id = jp.getText();
				album.setId(product_id);
			} else if ("title".equals(product_definition)) {
				String product_title = jp.getText();
				album.setTitle(product_title);
			} else if ("image".equals(product_definition)) {
				if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
					jp.skipChildren();
					continue;
				}

				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String imageDimensions = jp.getCurrentName();
					jp.nextToken();
					ProductImage productImage = new ProductImage();
					// Each key must have the form <int>x<int>; for "200x300" the height is 200 and
					// the width is 300. Any other form throws out of parseAlbum, uncaught.
					String[] vals = imageDimensions.split("x");
					productImage.setHeight(Integer.parseInt(vals[0]));
					productImage.setWidth(Integer.parseInt(vals[1]));

					if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							String field = jp.getCurrentName();
							if("location".equals(field)) {
								album.setHasImage(true);
								String product_url = jp.getText();
								productImage.setLocation(product_url);
							}
							else {
								jp.skipChildren();
							}
						}
					}
					else {
						jp.skipChildren();
					}
					album.addImage(productImage);
				}
			} else if ("attributesOriginal".equals(product_definition)) {
				if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
					jp.skipChildren();
					continue;
				}

				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String field = jp.getCurrentName();

					// The token check skips the field-name pass, so only the value text is parsed
					// as a float.
					if ("song_rating".equals(field) && jp.getCurrentToken() != JsonToken.FIELD_NAME) {
						String product_rating = jp.getText();
						album.setRating(Float.parseFloat(product_rating));
					} else if ("contributor".equals(field)) {
						if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
							jp.skipChildren();
							continue;
						}

						while (jp.nextToken() != JsonToken.END_ARRAY) {
							if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
								jp.skipChildren();
								continue;
							}

							// Qualifier and value are tracked per contributor object and checked
							// after every field, so their order inside the object does not matter.
							// Every value is added as a contributor, but only the first one
							// qualified as Artist or Artiste, ignoring case, becomes the album
							// artist.
							String _qualifier = null, _contri = null;

							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String _fld = jp.getCurrentName();
								jp.nextToken();
								if ("qualifier".equals(_fld)) {
									_qualifier = jp.getText();
								} else if ("value".equals(_fld)) {
									_contri = jp.getText();
									album.addContributor(_contri);
								} else {
									jp.skipChildren();
								}
								if (_qualifier != null && _contri != null) {
									if ((_qualifier.compareToIgnoreCase("Artist") == 0 || _qualifier
											.compareToIgnoreCase("Artiste") == 0)) {
										if (album.getArtist()==null || album.getArtist().equals(""))
											album.setArtist(_contri);
									}
								}
							}
						}

					} else {
						jp.skipChildren();
					}

				}
			} else {
				jp.skipChildren();
			}
		}
		return album;

	}
}
