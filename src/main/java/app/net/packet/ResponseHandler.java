/*
 * Callback pair that RequestSender uses for each queued request: parseResponse turns a reply into
 * a status, and onStatus receives a final failure code.
 */
package app.net.packet;

public interface ResponseHandler {

	void onStatus(int status);

	int parseResponse(PacketReader packet) throws Exception;
}
