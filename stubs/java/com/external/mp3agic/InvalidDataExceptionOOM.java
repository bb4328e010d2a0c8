/*
 * Stand-in for the bundled mp3agic fork's out-of-memory variant of InvalidDataException. The app
 * reads tags with com.mpatric.mp3agic, which never throws this.
 */
package com.external.mp3agic;

import com.mpatric.mp3agic.InvalidDataException;

public class InvalidDataExceptionOOM extends InvalidDataException {
	public InvalidDataExceptionOOM(String message) {
		super(message);
	}
}
