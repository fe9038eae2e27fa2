/*
 * Part of the stand-in for the game platform's API server (see StubServer): the paths of one area.
 */
package stubs.server;

final class CenterRoutes {
    private CenterRoutes() {
    }

    static void register() {
    }
}
