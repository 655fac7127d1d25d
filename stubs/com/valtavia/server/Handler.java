// Stand-in for the app's backend (a local replacement, not the real server): one endpoint.
package com.valtavia.server;

/** Registered with Backend.route; runs one request at a time against the Store. */
public interface Handler {
    Reply handle(Request req) throws Exception;
}
