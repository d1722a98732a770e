// Stand-in for the campus wall web API (the real server can't be had here): small and in-memory.
package top.garrolix.campuswall.stub;

/** Teachers: list, detail, ratings and teacher comments. */
final class TeacherRoutes {
    static void register(StubServer server) { }
}
