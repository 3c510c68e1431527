/*
 * A DownloadException subtype that adds no fields, constructors or message.
 */
package net.melsafen.jhub.exception;

import app.http.DownloadException;

public class CancelledException extends DownloadException {
}
