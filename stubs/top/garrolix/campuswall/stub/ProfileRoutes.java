// Stand-in for the campus wall web API (the real server can't be had here): small and in-memory.
package top.garrolix.campuswall.stub;

/** Profiles: own profile edits, public user pages (/u/{public_id}), friends, feedback submission. */
final class ProfileRoutes {
    static void register(StubServer server) { }
}
