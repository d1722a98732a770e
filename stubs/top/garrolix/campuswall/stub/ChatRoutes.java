// Stand-in for the campus wall web API (the real server can't be had here): small and in-memory.
package top.garrolix.campuswall.stub;

/** Private conversations and messages (text and voice) between accounts. */
final class ChatRoutes {
    static void register(StubServer server) { }
}
