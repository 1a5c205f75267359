package com.zalbetia.network.worker;

import com.zalbetia.common.Utils;
import com.zalbetia.database.model.StickerSet;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.service.NotifyService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a StickerSet from each entry of the "packets" JSON array and passes the list to
 * NotifyService.notifyListSticker; a missing or empty array yields an empty list. Each set's id is
 * replaced by a folder number parsed from the last segment of its url when that number is
 * positive, and the number also decides the downloaded flag.
 */
public class ListSticker extends ProcessorBase {

	public void process(Packet packet) {
		packet.decodeJson();

		try {
			// If the field is not a JSONArray, the cast throws, the outer catch prints it and no
			// list is sent.
			JSONArray jsonArray = (JSONArray) packet.getField("packets");

			List<com.zalbetia.database.model.StickerSet> lstSet = new ArrayList<StickerSet>();
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					// An entry missing any of the read keys throws out of the loop, so the whole
					// list is dropped by the outer catch.
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					com.zalbetia.database.model.StickerSet stickerSet = new com.zalbetia.database.model.StickerSet();
					int id = jsonObject.getInt("id");
					stickerSet.setId(id);
					stickerSet.setName(jsonObject.getString("name"));
					stickerSet.setMiniCover(jsonObject.getString("mini_cover"));
					stickerSet.setFullCover(jsonObject.getString("full_cover"));
					stickerSet.setUrl(jsonObject.getString("url"));
					int folder = 0;

					// the folder number is the file name (without extension) at the end of the url
					try {
						// Example: url ".../sets/12.zip" gives last segment "12.zip", split on a
						// literal dot, so folder is 12. A url without "/" or a non-numeric name
						// leaves folder at 0.
						String[] array = stickerSet.getUrl().split("/");
						if (array.length > 1) {
							String[] array1 = array[array.length - 1].split("\\.");
							folder = Integer.valueOf(array1[0]);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// Folder 0 keeps the id from the JSON.
					if (folder > 0) {
						stickerSet.setId(folder);
					}

					// Folder 1 counts as downloaded without a check, and every other value, 0
					// included, is checked with Utils.isStickerExists.
					if (folder == 1) {
						stickerSet.setDownloaded(true);
					} else {
						if (Utils.isStickerExists(folder)) {
							stickerSet.setDownloaded(true);
						} else {
							stickerSet.setDownloaded(false);
						}
					}
					lstSet.add(stickerSet);
				}
			}

			NotifyService.notifyListSticker(lstSet);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
