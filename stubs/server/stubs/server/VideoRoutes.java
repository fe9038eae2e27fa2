/*
 * Part of the stand-in for the game platform's API server (see StubServer): the paths of one area.
 * Video: the screen-recording texts of label-index (key sdk_msg_screencap), read by the editor's
 * tips panel and by publishing to the game box.
 */
package stubs.server;

final class VideoRoutes {
    private VideoRoutes() {
    }

    static void register() {
        // The shortest clip, in seconds, the game box takes.
        StubServer.settings.put("screencap.share_time", 5);
        InitRoutes.LABELS.put("sdk_msg_screencap", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                int shareTime = InitRoutes.number("screencap.share_time");
                return StubServer.ok(StubServer.obj(
                        "video_edit_tips", "Drag the two handles to keep the part you want, then publish it.",
                        "video_share_tips", "The game box takes videos of " + shareTime + " seconds or more.",
                        "video_share_time", shareTime));
            }
        });
    }
}
