// Stand-in for the app's backend (a local replacement, not the real server): uploads. The file part (field
// "file") is kept in memory and served back under /upload/...; later requests send the returned id.
package com.valtavia.server;

import static com.valtavia.server.Reply.ok;
import static com.valtavia.server.Reply.refuse;

final class UploadApi {
    private UploadApi() {
    }

    static void register(Backend b) {
        Handler upload = req -> {
            Request.Part part = req.file("file");
            if (part == null) return refuse("请选择要上传的文件");
            Store.Upload up = req.store().saveUpload(part.filename, part.contentType, part.bytes);
            return ok("上传成功", Json.obj("id", up.id, "url", up.url, "imgurl", up.url,
                    "img_width", up.width, "img_height", up.height));
        };
        b.route("/Upload/upload", upload);
        b.route("/Upload/upload_file", upload);
    }
}
