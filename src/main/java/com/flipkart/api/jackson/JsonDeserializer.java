/*
 * Converts JSON catalog responses, read token by token from a Jackson JsonParser, into the model
 * objects of com.flipkart.components: addresses, albums, tracks, categories, contributors, filters
 * and image size lists. Each parse method expects the parser to sit on the token that opens its
 * value (START_OBJECT, or START_ARRAY for parseResolutions), reads the fields it knows, passes
 * over the rest with skipChildren, and returns with the parser on the matching closing token, so a
 * caller's own nextToken loop can carry on. Nested values are handed to other methods here: album
 * tracks go to parseTrack, category products go through parseFlyteProduct and then a converter
 * helper, filter values go to parseSearchFilterElement, resolution arrays go to parseResolution,
 * and album attribute blocks share one reader. When the opening token is not the expected one, the
 * value is skipped and most methods return null; parseSearchFilterElement returns an empty element
 * and the two list methods return an empty list.
 */
package com.flipkart.api.jackson;

import android.util.Pair;

import com.flipkart.components.Address;
import com.flipkart.components.Album;
import com.flipkart.components.AppliedFilter;
import com.flipkart.components.Category;
import com.flipkart.components.Contributor;
import com.flipkart.components.FlyteProduct;
import com.flipkart.components.LandingPageAlbum;
import com.flipkart.components.Product;
import com.flipkart.components.ProductImage;
import com.flipkart.components.SearchFilter;
import com.flipkart.components.SearchFilterElement;
import com.flipkart.components.Size;
import com.flipkart.components.Track;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Holds only static methods and no fields, so it keeps no state between calls; the only shared
 * state is the JsonParser position that each caller passes in and each method leaves on its
 * value's closing token.
 */
public class JsonDeserializer {

    /**
     * Builds a landing page album from a generic product card by copying the fields both types
     * carry, including the single image URL; track-only values such as duration and the sample and
     * download links are not copied. parseCategory uses it for every product whose vertical is not
     * "digital_song".
     */
    private static LandingPageAlbum getAlbumFromFlyteProduct(FlyteProduct flyteproduct) {
	LandingPageAlbum album = new LandingPageAlbum();
	album.setArtist(flyteproduct.getArtist());
	album.setAvailable(flyteproduct.isAvailable());
	album.setBought(flyteproduct.isBought());
	album.setFree(flyteproduct.isFree());
	album.setGenre(flyteproduct.getGenre());
	album.setId(flyteproduct.getId());
	album.setLabel(flyteproduct.getLabel());
	album.setLanguage(flyteproduct.getLanguage());
	album.setRating(flyteproduct.getRating());
	album.setSellingPrice(flyteproduct.getSellingPrice());
	album.setTitle(flyteproduct.getTitle());
	album.setImage(flyteproduct.getImage());
	album.setUgcRating(flyteproduct.getUgcRating());

	return album;
    }

    /**
     * Builds a Track from a generic product card by copying every track-related field, including
     * the sample and download links and the duration. It does not copy the image URL.
     * parseCategory uses it for products whose vertical is exactly "digital_song".
     */
    private static Track getTrackFromFlyteProduct(FlyteProduct flyteproduct) {
	Track track = new Track();
	track.setAlbum(flyteproduct.getAlbum());
	track.setArtist(flyteproduct.getArtist());
	track.setAvailable(flyteproduct.isAvailable());
	track.setBought(flyteproduct.isBought());
	track.setDownloadHref(flyteproduct.getDownloadHref());
	track.setDuration(flyteproduct.getDuration());
	track.setFree(flyteproduct.isFree());
	track.setGenre(flyteproduct.getGenre());
	track.setId(flyteproduct.getId());
	track.setLabel(flyteproduct.getLabel());
	track.setLanguage(flyteproduct.getLanguage());
	track.setRating(flyteproduct.getRating());
	track.setSampleHref(flyteproduct.getSampleHref());
	track.setSellingPrice(flyteproduct.getSellingPrice());
	track.setTitle(flyteproduct.getTitle());
	track.setUgcRating(flyteproduct.getUgcRating());

	return track;
    }

    /**
     * Reads one address object. The Address is created before the token check, but when the
     * current token is not START_OBJECT the reference is reset to null after skipping, so callers
     * get either a filled Address or null.
     */
    public static Address parseAddress(JsonParser jp) throws JsonParseException, IOException {
	Address address = null;
	address = new Address();
	// Each pass of this loop lands on a FIELD_NAME token; getCurrentName reads the key and the
	// following nextToken moves onto its value, which is the pattern every object loop in this
	// class follows.
	if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
	    while (jp.nextToken() != JsonToken.END_OBJECT) {
		String fieldName = jp.getCurrentName();
		jp.nextToken();
		if ("name".equals(fieldName)) {
		    address.setName(jp.getText());
		} else if ("address_id".equals(fieldName)) {
		    address.setAddress_id(jp.getText());
		} else if ("address_line_1".equals(fieldName)) {
		    address.setAddress_line_1(jp.getText());
		} else if ("address_line_2".equals(fieldName)) {
		    address.setAddress_line_2(jp.getText());
		} else if ("city".equals(fieldName)) {
		    address.setCity(jp.getText());
		} else if ("state".equals(fieldName)) {
		    address.setState(jp.getText());
		} else if ("pincode".equals(fieldName)) {
		    address.setPincode(jp.getText());
		} else if ("phone".equals(fieldName)) {
		    address.setPhone(jp.getText());
		} else if ("is_default".equals(fieldName)) {
		    address.setIs_default(jp.getBooleanValue());
		} else if ("is_confirmed".equals(fieldName)) {
		    // is_confirmed is read as text and parsed as an int, so it works whether the JSON
		    // holds 1 or "1"; a value that is not a whole number makes Integer.parseInt throw
		    // NumberFormatException out of this method.
		    int confirmationType = Integer.parseInt(jp.getText());
		    address.setIs_confirmed(confirmationType);
		} else {
		    // skipChildren does nothing on a scalar and jumps to the matching end token on an
		    // object or array, so unknown fields of any shape leave the loop on the right token.
		    jp.skipChildren();
		}
	    }
	} else {
	    // The input is not an object: a nested value is skipped whole, and null is returned so
	    // callers can tell a missing address from an empty one.
	    jp.skipChildren();
	    address = null;
	}
	return address;
    }

    /**
     * Reads a full album: scalar fields, its track list, two image maps keyed by "HEIGHTxWIDTH"
     * strings, the attribute block and the user rating. It returns null when the current token is
     * not START_OBJECT.
     */
    public static Album parseAlbum(JsonParser jp) throws JsonParseException, IOException {
	Album album = new Album();
	if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
	    while (jp.nextToken() != JsonToken.END_OBJECT) {
		String fieldName = jp.getCurrentName();
		jp.nextToken();

		if ("id".equals(fieldName)) {
		    album.setId(jp.getText());
		} else if ("isFree".equals(fieldName)) {
		    album.setFree(jp.getBooleanValue());
		} else if ("sellingPrice".equals(fieldName)) {
		    album.setSellingPrice(jp.getText());
		} else if ("title".equals(fieldName)) {
		    album.setTitle(jp.getText());
		} else if ("hasStaticContents".equals(fieldName)) {
		    // The text is compared case-insensitively with "true", so the JSON boolean true, the
		    // string "true" and "TRUE" all set the flag; any other value, including false, clears
		    // it.
		    album.setHasImage(jp.getText().compareToIgnoreCase("true") == 0);
		} else if ("tracks".equals(fieldName)) {
		    // Every array element is passed to parseTrack, which returns null for anything that is
		    // not an object; that null is still added and counted, so trackCount always equals the
		    // number of array elements, e.g. three elements give 3.
		    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
			int counter = 0;
			while (jp.nextToken() != JsonToken.END_ARRAY) {
			    Track track = JsonDeserializer.parseTrack(jp);
			    album.addTrack(track);
			    counter++;
			}
			album.setTrackCount(counter);
		    } else {
			jp.skipChildren();
		    }
		} else if ("image".equals(fieldName)) {
		    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
			    String imageResolution = jp.getCurrentName();
			    jp.nextToken();
			    ProductImage productImage = new ProductImage();
			    // The key names the image size, split on "x" with the first part taken as height
			    // and the second as width: "300x150" gives height 300, width 150. A key without
			    // "x" or with non-numeric parts throws while parsing.
			    String sizes[] = imageResolution.split("x");
			    productImage.setHeight(Integer.parseInt(sizes[0]));
			    productImage.setWidth(Integer.parseInt(sizes[1]));
			    // The size entry's value is normally an object whose "location" holds the image
			    // URL; if it is anything else it is skipped and the ProductImage is still added,
			    // with its location unset.
			    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
				    String currentFieldName = jp.getCurrentName();
				    jp.nextToken();
				    if ("location".equals(currentFieldName)) {
					productImage.setLocation(jp.getText());
				    } else {
					jp.skipChildren();
				    }
				}
			    } else {
				jp.skipChildren();
			    }
			    album.addImage(productImage);
			}
		    } else {
			jp.skipChildren();
		    }
		} else if ("errorImage".equals(fieldName)) {
		    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
			    String imageResolution = jp.getCurrentName();
			    jp.nextToken();

			    ProductImage imgCurrentResolution = new ProductImage();

			    // Same "HEIGHTxWIDTH" key layout as the image block above, feeding the album's
			    // separate error image list instead; "120x90" gives height 120, width 90.
			    String[] dimensions = imageResolution.split("x");
			    imgCurrentResolution.setHeight(Integer.parseInt(dimensions[0]));
			    imgCurrentResolution.setWidth(Integer.parseInt(dimensions[1]));

			    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
				    String currentFieldName = jp.getCurrentName();
				    jp.nextToken();
				    if ("location".equals(currentFieldName)) {
					imgCurrentResolution.setLocation(jp.getText());
				    } else {
					jp.skipChildren();
				    }
				}
			    } else {
				jp.skipChildren();
			    }

			    album.addErrorImage(imgCurrentResolution);
			}
		    } else {
			jp.skipChildren();
		    }
		} else if ("attributesOriginal".equals(fieldName)) {
		    // Album attributes share one reader with landing page albums, which writes rating,
		    // artist, genre, language and label through the common Product type and the
		    // contributor list through whichever subclass was passed.
		    parseAlbumAttributesOriginal(jp, album);
		} else if ("ugc_rating".equals(fieldName)) {
		    // getFloatValue reads a numeric token directly; a rating sent as a string or null
		    // token makes it throw.
		    album.setRating(jp.getFloatValue());
		} else {
		    jp.skipChildren();
		}

	    }
	} else {
	    jp.skipChildren();
	    album = null;
	}
	return album;
    }

    /**
     * Fills attribute fields of either an Album or a LandingPageAlbum. The parser must be on the
     * attribute object's START_OBJECT; the method returns on its END_OBJECT, or skips the value
     * when it is not an object.
     */
    private static void parseAlbumAttributesOriginal(JsonParser jp, Product albumOrLandingPageAlbum) throws JsonParseException, IOException {
	Album album = null;
	LandingPageAlbum successLandingPageAlbum = null;
	// Casting once here lets the loop call subclass-only methods such as addContributor and
	// setReleaseDate; for any other Product subtype both references stay null and only the common
	// Product fields are written.
	if (albumOrLandingPageAlbum instanceof Album) {
	    album = (Album) albumOrLandingPageAlbum;
	} else if (albumOrLandingPageAlbum instanceof LandingPageAlbum) {
	    successLandingPageAlbum = (LandingPageAlbum) albumOrLandingPageAlbum;
	}

	if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
	    while (jp.nextToken() != JsonToken.END_OBJECT) {
		String currentFieldName = jp.getCurrentName();
		jp.nextToken();
		if ("song_rating".equals(currentFieldName)) {
		    // Float.parseFloat on the text accepts both a JSON number and a numeric string such as
		    // "4.5"; an empty or non-numeric value throws NumberFormatException.
		    albumOrLandingPageAlbum.setRating(Float.parseFloat(jp.getText()));
		} else if ("contributor".equals(currentFieldName)) {
		    // Contributor entries are objects of the form {"qualifier": ..., "value": ...}; every
		    // value is added to the contributor list whatever its qualifier, while the qualifier
		    // only decides whether it also becomes the artist.
		    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
			while (jp.nextToken() != JsonToken.END_ARRAY) {
			    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
				String qualifier = null;
				String value = null;
				while (jp.nextToken() != JsonToken.END_OBJECT) {
				    currentFieldName = jp.getCurrentName();
				    jp.nextToken();
				    if ("qualifier".equals(currentFieldName)) {
					qualifier = jp.getText();
				    } else if ("value".equals(currentFieldName)) {

					value = jp.getText();
					if (album != null) {
					    album.addContributor(value);
					}
					if (successLandingPageAlbum != null) {
					    successLandingPageAlbum.addContributor(value);
					}
				    } else {
					jp.skipChildren();
				    }
				    // The check runs after every field of the contributor object, so it fires as
				    // soon as both qualifier and value have been read, in either order. Only the
				    // first Artist or Artiste contributor fills an empty artist; later ones are
				    // ignored once the artist is non-empty.
				    if (qualifier != null && value != null) {
					if ((qualifier.compareToIgnoreCase("Artist") == 0 || qualifier.compareToIgnoreCase("Artiste") == 0)
						&& (albumOrLandingPageAlbum.getArtist() == null || albumOrLandingPageAlbum.getArtist().equals(""))) {
					    albumOrLandingPageAlbum.setArtist(value);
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
		} else if ("genre".equals(currentFieldName)) {
		    // Array entries are joined with a trailing "|" each: ["Pop","Rock"] becomes
		    // "Pop|Rock|". A non-array value is skipped and the genre is set to the empty string,
		    // overwriting any earlier genre.
		    String currentGenre = "";
		    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
			while (jp.nextToken() != JsonToken.END_ARRAY) {
			    currentGenre = currentGenre + jp.getText() + "|";
			}
		    } else {
			jp.skipChildren();
		    }
		    albumOrLandingPageAlbum.setGenre(currentGenre);
		} else if ("language".equals(currentFieldName)) {
		    String currentLang = "";
		    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
			while (jp.nextToken() != JsonToken.END_ARRAY) {
			    currentLang = currentLang + jp.getText() + "|";
			}
		    } else {
			jp.skipChildren();
		    }
		    albumOrLandingPageAlbum.setLanguage(currentLang);
		} else if ("label_name".equals(currentFieldName)) {
		    albumOrLandingPageAlbum.setLabel(jp.getText());
		} else if ("release_date".equals(currentFieldName)) {
		    // The release date is kept as raw text and stored only on an Album; for a
		    // LandingPageAlbum it is read and dropped.
		    String releaseDate = jp.getText();
		    if (album != null) {
			album.setReleaseDate(releaseDate);
		    }
		} else {
		    jp.skipChildren();
		}
	    }
	} else {
	    jp.skipChildren();
	}
    }

    /**
     * Reads one applied search filter: its title, field and value, plus the link that removes it,
     * taken from the nested "remove_filter" object's "href". Returns null when the current token
     * is not START_OBJECT.
     */
    public static AppliedFilter parseAppliedFilter(JsonParser jp) throws JsonParseException, IOException {

	AppliedFilter appliedFilter = null;

	appliedFilter = new AppliedFilter();

	if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
	    while (jp.nextToken() != JsonToken.END_OBJECT) {
		String fieldName = jp.getCurrentName();
		jp.nextToken();

		if ("title".equals(fieldName)) {
		    appliedFilter.setTitle(jp.getText());
		} else if ("field".equals(fieldName)) {
		    appliedFilter.setField(jp.getText());
		} else if ("value".equals(fieldName)) {
		    appliedFilter.setValue(jp.getText());
		} else if ("remove_filter".equals(fieldName)) {
		    // Only "href" is kept from the remove_filter object; other keys there are skipped so
		    // the inner loop ends on that object's END_OBJECT.
		    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
			    String currentFieldName = jp.getCurrentName();
			    jp.nextToken();
			    if ("href".equals(currentFieldName)) {
				appliedFilter.setRemoveHref(jp.getText());
			    } else {
				jp.skipChildren();
			    }
			}
		    } else {
			jp.skipChildren();
		    }
		} else {
		    jp.skipChildren();
		}
	    }
	} else {
	    jp.skipChildren();
	    appliedFilter = null;
	}
	return appliedFilter;
    }

    /**
     * Reads a category, turning each product card into either a Track or a LandingPageAlbum and
     * recording the category type from the cards' vertical. Returns null when the current token is
     * not START_OBJECT.
     */
    public static Category parseCategory(JsonParser jp) throws JsonParseException, IOException {

	Category category = null;

	category = new Category();

	if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
	    while (jp.nextToken() != JsonToken.END_OBJECT) {
		String fieldName = jp.getCurrentName();
		jp.nextToken();

		if ("title".equals(fieldName)) {
		    category.setTitle(jp.getText());
		} else if ("vertical".equals(fieldName)) {
		    category.setVertical(jp.getText());
		} else if ("key".equals(fieldName)) {
		    category.setKey(jp.getText());
		} else if ("href".equals(fieldName)) {
		    category.setHref(jp.getText());
		} else if ("count".equals(fieldName)) {
		    int count = Integer.parseInt(jp.getText());
		    category.setCount(count);
		} else if ("products".equals(fieldName)) {
		    // Each element goes through parseFlyteProduct; elements that are not objects come back
		    // null and are dropped, so the category only holds real products.
		    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
			while (jp.nextToken() != JsonToken.END_ARRAY) {
			    FlyteProduct flyCard = parseFlyteProduct(jp);
			    if (flyCard != null) {
				// The comparison is case-sensitive and the type is rewritten per product, so the
				// category's type ends up reflecting the last product read; a mix of songs and
				// albums fills both lists.
				if (flyCard.getVertical().equals("digital_song")) {
				    category.setType("digitalsongs");
				    category.addTrack(getTrackFromFlyteProduct(flyCard));
				} else {
				    category.setType("digitalalbums");
				    category.addAlbum(getAlbumFromFlyteProduct(flyCard));
				}
			    }
			}
		    } else {
			jp.skipChildren();
		    }
		    // The count is replaced by the size of the product list after the products are read,
		    // so it overrides a "count" field that came earlier in the object; a "count" field
		    // that comes after "products" still wins.
		    category.setCount(category.getProductList().size());
		} else {
		    jp.skipChildren();
		}
	    }
	} else {
	    jp.skipChildren();
	    category = null;
	}
	return category;
    }

    /**
     * Reads a compact album card for a category page: id, free flag, title, shared attributes and
     * a single image URL. The LandingPageAlbum is only created when the current token is
     * START_OBJECT, otherwise null is returned.
     */
    public static LandingPageAlbum parseCategoryAlbum(JsonParser jp) throws JsonParseException, IOException {
	LandingPageAlbum album = null;
	if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
	    album = new LandingPageAlbum();
	    while (jp.nextToken() != JsonToken.END_OBJECT) {
		String fieldName = jp.getCurrentName();
		jp.nextToken();
		if ("id".equals(fieldName)) {
		    album.setId(jp.getText());
		} else if ("isFree".equals(fieldName)) {
		    album.setFree(jp.getBooleanValue());
		} else if ("title".equals(fieldName)) {
		    album.setTitle(jp.getText());
		} else if ("attributesOriginal".equals(fieldName)) {
		    parseAlbumAttributesOriginal(jp, album);
		} else if ("image".equals(fieldName)) {
		    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
			    String currentFieldName = jp.getCurrentName();
			    jp.nextToken();
			    // This image object holds a single "url" rather than size-keyed entries, so only
			    // that URL is stored on the album.
			    if ("url".equals(currentFieldName)) {
				album.setImage(jp.getText());
			    } else {
				jp.skipChildren();
			    }
			}
		    } else {
			jp.skipChildren();
		    }
		} else {
		    jp.skipChildren();
		}
	    }
	} else {
	    jp.skipChildren();
	    album = null;
	}
	return album;
    }

    /**
     * Reads a compact track card. The Track is created only when the current token is
     * START_OBJECT, so any other token returns null after the value is skipped.
     */
    public static Track parseCategoryTrack(JsonParser jp) throws JsonParseException, IOException {
	Track track = null;
	if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
	    track = new Track();
	    while (jp.nextToken() != JsonToken.END_OBJECT) {
		String fieldName = jp.getCurrentName();
		jp.nextToken();

		if ("id".equals(fieldName)) {
		    track.setId(jp.getText());
		} else if ("sellingPrice".equals(fieldName)) {
		    track.setSellingPrice(jp.getText());
		} else if ("isFree".equals(fieldName)) {
		    track.setFree(jp.getBooleanValue());
		} else if ("isAvailable".equals(fieldName)) {
		    track.setAvailable(jp.getBooleanValue());
		} else if ("title".equals(fieldName)) {
		    track.setTitle(jp.getText());
		} else if ("album".equals(fieldName)) {
		    // A JSON null token's text is "null", so this check catches both a real null and the
		    // string "null" (in any case) and stores an empty album name instead.
		    if (jp.getText() != null && !jp.getText().equalsIgnoreCase("null")) {
			track.setAlbum(jp.getText());
		    } else {
			track.setAlbum("");
		    }

		} else if ("actions".equals(fieldName)) {
		    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
			    String currentFieldName = jp.getCurrentName();
			    jp.nextToken();
			    if ("sample_href".equals(currentFieldName)) {
				track.setSampleHref(jp.getText());
			    } else if ("download_href".equals(currentFieldName)) {
				track.setDownloadHref(jp.getText());
			    } else {
				jp.skipChildren();
			    }
			}
		    } else {
			jp.skipChildren();
		    }
		} else if ("attributesOriginal".equals(fieldName)) {
		    // Track attributes are read inline with the same rules as
		    // parseAlbumAttributesOriginal, plus "duration" parsed as an int; there is no
		    // contributor list here, only the first Artist or Artiste value filling an empty
		    // artist.
		    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
			    String currentFieldName = jp.getCurrentName();
			    jp.nextToken();
			    if ("song_rating".equals(currentFieldName)) {
				track.setRating(Float.parseFloat(jp.getText()));
			    } else if ("contributor".equals(currentFieldName)) {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
				    while (jp.nextToken() != JsonToken.END_ARRAY) {
					if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
					    String qualifier = null;
					    String value = null;
					    while (jp.nextToken() != JsonToken.END_OBJECT) {
						currentFieldName = jp.getCurrentName();
						jp.nextToken();
						if ("qualifier".equals(currentFieldName)) {
						    qualifier = jp.getText();
						} else if ("value".equals(currentFieldName)) {
						    value = jp.getText();
						} else {
						    jp.skipChildren();
						}
						if (qualifier != null && value != null) {
						    if ((qualifier.compareToIgnoreCase("Artist") == 0 || qualifier.compareToIgnoreCase("Artiste") == 0)
							    && (track.getArtist() == null || track.getArtist().equals(""))) {
							track.setArtist(value);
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
			    } else if ("genre".equals(currentFieldName)) {
				String currentGenre = "";
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
				    while (jp.nextToken() != JsonToken.END_ARRAY) {
					currentGenre = currentGenre + jp.getText() + "|";
				    }
				} else {
				    jp.skipChildren();
				}
				track.setGenre(currentGenre);
			    } else if ("language".equals(currentFieldName)) {
				String currentLang = "";
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
				    while (jp.nextToken() != JsonToken.END_ARRAY) {
					currentLang = currentLang + jp.getText() + "|";
				    }
				} else {
				    jp.skipChildren();
				}
				track.setLanguage(currentLang);
			    } else if ("label_name".equals(currentFieldName)) {
				track.setLabel(jp.getText());
			    } else if ("duration".equals(currentFieldName)) {
				// Duration is parsed from text, so 215 and "215" both give 215; a fractional or
				// empty value throws NumberFormatException.
				track.setDuration(Integer.parseInt(jp.getText()));
			    } else {
				jp.skipChildren();
			    }
			}
		    } else {
			jp.skipChildren();
		    }
		} else if ("ugc_rating".equals(fieldName)) {
		    track.setUgcRating(jp.getFloatValue());
		} else {
		    jp.skipChildren();
		}
	    }
	} else {
	    jp.skipChildren();
	}
	return track;
    }

    /**
     * Reads a contributor with its id, group id, name, and the link and count of its tracks and
     * albums. Returns null when the current token is not START_OBJECT.
     */
    public static Contributor parseContributor(JsonParser jp) throws JsonParseException, IOException {
	Contributor contributor = null;
	contributor = new Contributor();
	if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
	    while (jp.nextToken() != JsonToken.END_OBJECT) {
		String fieldName = jp.getCurrentName();
		jp.nextToken();
		if ("id".equals(fieldName)) {
		    contributor.setId(jp.getText());
		} else if ("groupId".equals(fieldName)) {
		    contributor.setGroupId(jp.getText());
		} else if ("name".equals(fieldName)) {
		    contributor.setName(jp.getText());
		} else if ("tracks".equals(fieldName)) {
		    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
			    String currentFieldName = jp.getCurrentName();
			    jp.nextToken();
			    if ("href".equals(currentFieldName)) {
				contributor.setTrack_href(jp.getText());
			    } else if ("count".equals(currentFieldName)) {
				// Counts are kept as strings; the text "null", which a JSON null token also
				// yields, is stored as an empty string so display code gets no literal "null".
				String trackcount = jp.getText();
				if (trackcount.equalsIgnoreCase("null"))
				    trackcount = "";
				contributor.setTrack_count(trackcount);
			    } else {
				jp.skipChildren();
			    }
			}
		    } else {
			jp.skipChildren();
		    }

		} else if ("albums".equals(fieldName)) {
		    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
			    String currentFieldName = jp.getCurrentName();
			    jp.nextToken();
			    if ("href".equals(currentFieldName)) {
				contributor.setAlbum_href(jp.getText());
			    } else if ("count".equals(currentFieldName)) {
				String albumcount = jp.getText();
				if (albumcount.equalsIgnoreCase("null"))
				    albumcount = "";
				contributor.setAlbum_count(albumcount);
			    } else {
				jp.skipChildren();
			    }
			}
		    } else {
			jp.skipChildren();
		    }
		} else {
		    jp.skipChildren();
		}
	    }
	} else {
	    jp.skipChildren();
	    contributor = null;
	}

	return contributor;
    }

    /**
     * Collects (size, URL) pairs from an object keyed by "WIDTHxHEIGHT" strings. Unlike the image
     * blocks in parseAlbum and parseTrack, the first number is the width here: "100x200" gives
     * Size(100, 200) with width 100. Always returns a list, empty when the input is not an object.
     */
    public static List<Pair<Size, String>> parseErrorImages(JsonParser jp) throws JsonParseException, NumberFormatException, IOException {
	List<Pair<Size, String>> sizeToUrl = new ArrayList<Pair<Size, String>>();
	if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
	    while (jp.nextToken() != JsonToken.END_OBJECT) {
		String res = jp.getCurrentName();
		jp.nextToken();
		if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
		    while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			jp.nextToken();

			if ("location".equals(fieldName)) {
			    String url = jp.getText();
			    // The split happens only when a "location" field is found, and a key that does not
			    // split into exactly two parts is dropped; a two-part key with a non-numeric part
			    // throws NumberFormatException.
			    String[] parts = res.split("x");
			    if (parts.length == 2) {
				int width = Integer.parseInt(parts[0]);
				int height = Integer.parseInt(parts[1]);
				sizeToUrl.add(Pair.create(new Size(width, height), url));
			    }

			} else {
			    jp.skipChildren();
			}
		    }
		} else {
		    jp.skipChildren();
		}

	    }
	} else {
	    jp.skipChildren();
	}
	return sizeToUrl;
    }

    /**
     * Reads a generic product card used by category listings, holding both track fields and album
     * fields, plus the vertical that parseCategory uses to choose between them. Returns null when
     * the current token is not START_OBJECT.
     */
    public static FlyteProduct parseFlyteProduct(JsonParser jp) throws JsonParseException, IOException {
	FlyteProduct track = null;
	if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
	    track = new FlyteProduct();
	    while (jp.nextToken() != JsonToken.END_OBJECT) {
		String fieldName = jp.getCurrentName();
		jp.nextToken();

		if ("id".equals(fieldName)) {
		    track.setId(jp.getText());
		} else if ("sellingPrice".equals(fieldName)) {
		    track.setSellingPrice(jp.getText());
		} else if ("vertical".equals(fieldName)) {
		    // The vertical is stored as given and must be present for parseCategory, which calls
		    // getVertical().equals on every card it gets back.
		    track.setVertical(jp.getText());
		} else if ("isFree".equals(fieldName)) {
		    track.setFree(jp.getBooleanValue());
		} else if ("isAvailable".equals(fieldName)) {
		    track.setAvailable(jp.getBooleanValue());
		} else if ("title".equals(fieldName)) {
		    track.setTitle(jp.getText());
		} else if ("album".equals(fieldName)) {
		    if (jp.getText() != null && !jp.getText().equalsIgnoreCase("null")) {
			track.setAlbum(jp.getText());
		    } else {
			track.setAlbum("");
		    }
		} else if ("actions".equals(fieldName)) {
		    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
			    String currentFieldName = jp.getCurrentName();
			    jp.nextToken();
			    if ("sample_href".equals(currentFieldName)) {
				track.setSampleHref(jp.getText());
			    } else if ("download_href".equals(currentFieldName)) {
				track.setDownloadHref(jp.getText());
			    } else {
				jp.skipChildren();
			    }
			}
		    } else {
			jp.skipChildren();
		    }
		} else if ("attributesOriginal".equals(fieldName)) {
		    // Same attribute rules as parseCategoryTrack: rating and duration parsed from text,
		    // first Artist or Artiste contributor as artist, genre and language joined with a
		    // trailing "|".
		    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
			    String currentFieldName = jp.getCurrentName();
			    jp.nextToken();
			    if ("song_rating".equals(currentFieldName)) {
				track.setRating(Float.parseFloat(jp.getText()));
			    } else if ("contributor".equals(currentFieldName)) {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
				    while (jp.nextToken() != JsonToken.END_ARRAY) {
					if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
					    String qualifier = null;
					    String value = null;
					    while (jp.nextToken() != JsonToken.END_OBJECT) {
						currentFieldName = jp.getCurrentName();
						jp.nextToken();
						if ("qualifier".equals(currentFieldName)) {
						    qualifier = jp.getText();
						} else if ("value".equals(currentFieldName)) {
						    value = jp.getText();
						} else {
						    jp.skipChildren();
						}
						if (qualifier != null && value != null) {
						    if ((qualifier.compareToIgnoreCase("Artist") == 0 || qualifier.compareToIgnoreCase("Artiste") == 0)
							    && (track.getArtist() == null || track.getArtist().equals(""))) {
							track.setArtist(value);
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
			    } else if ("genre".equals(currentFieldName)) {
				String currentGenre = "";
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
				    while (jp.nextToken() != JsonToken.END_ARRAY) {
					currentGenre = currentGenre + jp.getText() + "|";
				    }
				} else {
				    jp.skipChildren();
				}
				track.setGenre(currentGenre);
			    } else if ("language".equals(currentFieldName)) {
				String currentLang = "";
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
				    while (jp.nextToken() != JsonToken.END_ARRAY) {
					currentLang = currentLang + jp.getText() + "|";
				    }
				} else {
				    jp.skipChildren();
				}
				track.setLanguage(currentLang);
			    } else if ("label_name".equals(currentFieldName)) {
				track.setLabel(jp.getText());
			    } else if ("duration".equals(currentFieldName)) {
				track.setDuration(Integer.parseInt(jp.getText()));
			    } else {
				jp.skipChildren();
			    }
			}
		    } else {
			jp.skipChildren();
		    }
		} else if ("ugc_rating".equals(fieldName)) {
		    track.setUgcRating(jp.getFloatValue());
		} else if ("image".equals(fieldName)) {
		    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
			    String currentFieldName = jp.getCurrentName();
			    jp.nextToken();
			    if ("url".equals(currentFieldName)) {
				track.setImage(jp.getText());
			    } else {
				jp.skipChildren();
			    }
			}
		    } else {
			jp.skipChildren();
		    }
		} else {
		    jp.skipChildren();
		}
	    }
	} else {
	    jp.skipChildren();
	}
	return track;
    }

    /**
     * Reads one object whose values are themselves objects holding "res" (the URL) and "size" (a
     * "width,height" string), and returns a single pair built from them. If several entries are
     * complete, each overwrites the previous one, so the last complete entry is returned; null
     * means none was complete.
     */
    private static Pair<Size, String> parseResolution(JsonParser jp) throws JsonParseException, IOException {
	Pair<Size, String> currentResolution = null;
	if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
	    while (jp.nextToken() != JsonToken.END_OBJECT) {
		// The key of each entry is not needed; the call only steps past the field name before
		// nextToken moves to its value.
		jp.getCurrentName();
		jp.nextToken();

		if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
		    String url = null;
		    String width = null;
		    String height = null;
		    while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			jp.nextToken();
			if ("res".equals(fieldName)) {
			    url = jp.getText();
			} else if ("size".equals(fieldName)) {
			    // "640,480" splits into width "640" and height "480"; a size without a comma
			    // throws ArrayIndexOutOfBoundsException on parts[1].
			    String[] parts = jp.getText().split(",");
			    width = parts[0];
			    height = parts[1];
			}
		    }
		    // An entry missing either the URL or the size produces no pair; both numbers are
		    // parsed only after the entry's object has been fully read.
		    if (url != null && width != null && height != null) {
			int w = Integer.parseInt(width);
			int h = Integer.parseInt(height);
			currentResolution = Pair.create(new Size(w, h), url);
		    }
		} else {
		    jp.skipChildren();
		}
	    }
	} else {
	    jp.skipChildren();
	}
	return currentResolution;
    }

    /**
     * Reads an array of resolution objects and keeps one (size, URL) pair per object that
     * parseResolution could complete. Always returns a list, empty when the input is not an array.
     */
    public static List<Pair<Size, String>> parseResolutions(JsonParser jp) throws JsonParseException, NumberFormatException, IOException {
	List<Pair<Size, String>> sizeToUrl = new ArrayList<Pair<Size, String>>();
	if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
	    while (jp.nextToken() != JsonToken.END_ARRAY) {
		Pair<Size, String> currentResolution = parseResolution(jp);
		if (currentResolution != null)
		    sizeToUrl.add(currentResolution);
	    }
	} else {
	    jp.skipChildren();
	}
	return sizeToUrl;
    }

    /**
     * Reads a search filter with its title, field and list of selectable values. Returns null when
     * the current token is not START_OBJECT.
     */
    public static SearchFilter parseSearchFilter(JsonParser jp) throws JsonParseException, IOException {

	SearchFilter searchFilter = null;

	searchFilter = new SearchFilter();

	if (jp.getCurrentToken() == JsonToken.START_OBJECT) { // search filter
	    while (jp.nextToken() != JsonToken.END_OBJECT) {
		String fieldName = jp.getCurrentName();
		jp.nextToken();

		if ("title".equals(fieldName)) {
		    searchFilter.setTitle(jp.getText());
		} else if ("field".equals(fieldName)) {
		    searchFilter.setField(jp.getText());
		} else if ("values".equals(fieldName)) {
		    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
			while (jp.nextToken() != JsonToken.END_ARRAY) {
			    // Every array element is added, including non-object elements, which
			    // parseSearchFilterElement turns into empty elements rather than null.
			    searchFilter.addFilterElement(parseSearchFilterElement(jp));
			}
		    } else {
			jp.skipChildren();
		    }
		} else {
		    jp.skipChildren();
		}
	    }
	} else {
	    jp.skipChildren();
	    searchFilter = null;
	}
	return searchFilter;
    }

    /**
     * Reads one filter value: display name, value, link and count. The element is created first
     * and returned in every case, so a non-object input gives an empty element, never null.
     */
    private static SearchFilterElement parseSearchFilterElement(JsonParser jp) throws JsonParseException, IOException {
	SearchFilterElement searchFilterElement = new SearchFilterElement();

	if (jp.getCurrentToken() == JsonToken.START_OBJECT) {

	    while (jp.nextToken() != JsonToken.END_OBJECT) {
		String fieldName = jp.getCurrentName();
		jp.nextToken();
		if ("name".equals(fieldName)) {
		    searchFilterElement.setName(jp.getText());
		} else if ("value".equals(fieldName)) {
		    searchFilterElement.setValue(jp.getText());
		} else if ("href".equals(fieldName)) {
		    searchFilterElement.setHref(jp.getText());
		} else if ("count".equals(fieldName)) {
		    int count = Integer.parseInt(jp.getText());
		    searchFilterElement.setCount(count);
		} else {
		    jp.skipChildren();
		}
	    }
	} else {
	    // Only the value is skipped here; the empty element created above is still returned.
	    jp.skipChildren();
	}
	return searchFilterElement;
    }

    /**
     * Reads a full track: the scalar fields, size-keyed images, action links, download counters
     * and attributes including a parsed release date. Returns null when the current token is not
     * START_OBJECT.
     */
    public static Track parseTrack(JsonParser jp) throws JsonParseException, IOException {
	Track track = null;
	track = new Track();

	if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
	    while (jp.nextToken() != JsonToken.END_OBJECT) {
		String fieldName = jp.getCurrentName();
		jp.nextToken();

		if ("id".equals(fieldName)) {
		    track.setId(jp.getText());
		} else if ("sellingPrice".equals(fieldName)) {
		    track.setSellingPrice(jp.getText());
		} else if ("isFree".equals(fieldName)) {
		    track.setFree(jp.getBooleanValue());
		} else if ("isAvailable".equals(fieldName)) {
		    track.setAvailable(jp.getBooleanValue());
		} else if ("title".equals(fieldName)) {
		    track.setTitle(jp.getText());
		} else if ("album".equals(fieldName)) {
		    if (jp.getText() != null && !jp.getText().equalsIgnoreCase("null")) {
			track.setAlbum(jp.getText());
		    } else {
			track.setAlbum("");
		    }

		} else if ("image".equals(fieldName)) {
		    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
			    String imageResolution = jp.getCurrentName();
			    jp.nextToken();
			    ProductImage productImage = new ProductImage();
			    // Same "HEIGHTxWIDTH" image key layout as parseAlbum: "200x100" gives height 200,
			    // width 100, and a key without "x" throws.
			    String sizes[] = imageResolution.split("x");
			    productImage.setHeight(Integer.parseInt(sizes[0]));
			    productImage.setWidth(Integer.parseInt(sizes[1]));
			    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
				    String currentFieldName = jp.getCurrentName();
				    jp.nextToken();
				    if ("location".equals(currentFieldName)) {
					productImage.setLocation(jp.getText());
				    } else {
					jp.skipChildren();
				    }
				}
			    } else {
				jp.skipChildren();
			    }
			    track.addImage(productImage);
			}
		    } else {
			jp.skipChildren();
		    }
		} else if ("actions".equals(fieldName)) {
		    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
			    String currentFieldName = jp.getCurrentName();
			    jp.nextToken();
			    if ("sample_href".equals(currentFieldName)) {
				track.setSampleHref(jp.getText());
			    } else if ("download_href".equals(currentFieldName)) {
				track.setDownloadHref(jp.getText());
			    } else {
				jp.skipChildren();
			    }
			}
		    } else {
			jp.skipChildren();
		    }
		} else if ("downloads".equals(fieldName)) {
		    // Download counters come from a nested object: "complete" sets downloads done and
		    // "remaining" sets downloads left, each parsed from text as an int.
		    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
			    String currentFieldName = jp.getCurrentName();
			    jp.nextToken();
			    if ("complete".equals(currentFieldName)) {
				track.setDownloadsDone(Integer.parseInt(jp.getText()));
			    } else if ("remaining".equals(currentFieldName)) {
				track.setDownloadsLeft(Integer.parseInt(jp.getText()));
			    } else {
				jp.skipChildren();
			    }
			}
		    } else {
			jp.skipChildren();
		    }
		} else if ("attributesOriginal".equals(fieldName)) {
		    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
			    String currentFieldName = jp.getCurrentName();
			    jp.nextToken();
			    if ("song_rating".equals(currentFieldName)) {
				track.setRating(Float.parseFloat(jp.getText()));
			    } else if ("contributor".equals(currentFieldName)) {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
				    while (jp.nextToken() != JsonToken.END_ARRAY) {
					if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
					    String qualifier = null;
					    String value = null;
					    while (jp.nextToken() != JsonToken.END_OBJECT) {
						currentFieldName = jp.getCurrentName();
						jp.nextToken();
						if ("qualifier".equals(currentFieldName)) {
						    qualifier = jp.getText();
						} else if ("value".equals(currentFieldName)) {
						    value = jp.getText();
						} else {
						    jp.skipChildren();
						}
						if (qualifier != null && value != null) {
						    if ((qualifier.compareToIgnoreCase("Artist") == 0 || qualifier.compareToIgnoreCase("Artiste") == 0)
							    && (track.getArtist() == null || track.getArtist().equals(""))) {
							track.setArtist(value);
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
			    } else if ("genre".equals(currentFieldName)) {
				String currentGenre = "";
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
				    while (jp.nextToken() != JsonToken.END_ARRAY) {
					currentGenre = currentGenre + jp.getText() + "|";
				    }
				} else {
				    jp.skipChildren();
				}
				track.setGenre(currentGenre);
			    } else if ("language".equals(currentFieldName)) {
				String currentLang = "";
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
				    while (jp.nextToken() != JsonToken.END_ARRAY) {
					currentLang = currentLang + jp.getText() + "|";
				    }
				} else {
				    jp.skipChildren();
				}
				track.setLanguage(currentLang);
			    } else if ("label_name".equals(currentFieldName)) {
				track.setLabel(jp.getText());
			    } else if ("duration".equals(currentFieldName)) {
				track.setDuration(Integer.parseInt(jp.getText()));
			    } else if ("release_date".equals(currentFieldName)) {
				String releaseDate = jp.getText();
				try {
				    // Day and month names are matched in English, whatever the device's default
				    // locale.
				    SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.ENGLISH);
				    // Any failure, including a null text or a string that does not fit the
				    // pattern, lands in the catch and leaves the release date null instead of
				    // failing the whole track.
				    track.setReleaseDate(sdf.parse(releaseDate));
				} catch (Exception e) {
				    track.setReleaseDate(null);
				}
			    } else {
				jp.skipChildren();
			    }
			}
		    } else {
			jp.skipChildren();
		    }
		} else if ("ugc_rating".equals(fieldName)) {
		    // getFloatValue needs a numeric token; a string or null rating throws out of this
		    // method and aborts the track.
		    track.setUgcRating(jp.getFloatValue());
		} else {
		    jp.skipChildren();
		}
	    }
	} else {
	    // The input is not an object: its value is skipped and null is returned, so a non-object
	    // element inside an album's track array gives a null entry there.
	    jp.skipChildren();
	    track = null;
	}
	return track;
    }

}
