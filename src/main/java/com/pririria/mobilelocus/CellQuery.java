/*
 * Builds a server request for one cell with the cell's hex string as its JSON body, and turns the
 * JSON reply into a LookupResult that CellLocator reads after running the request.
 */
package com.pririria.mobilelocus;

import android.content.Context;

import com.pririria.engine.ServerRequest;

import org.json.JSONObject;

/**
 * Lookup for one cell. The result stays null until onResponse runs and is reset to null by onError.
 */
class CellQuery extends ServerRequest {
	private int cellId;
	private LookupResult result;
	public CellQuery(Context context, String hexCell, int cellId) {
		super(context, "api.example", "query/c");
		this.cellId = cellId;
		JSONObject json = new JSONObject();
		try {
			json.put("cellInfo", hexCell);
			setRequestBody(json.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public LookupResult getLookupResult() {
		return result;
	}
	@Override
	protected void onError(int paramInt) {
		result = null;
	}
	@Override
	protected void onResponse(JSONObject paramJSONObject) {
		// Missing keys give NaN for the coordinates and 0 for the integers; with L and H both 0,
		// min equals max and the range is invalid.
		result = new LookupResult();
		result.latitude = paramJSONObject.optDouble("a");
		result.longitude = paramJSONObject.optDouble("o");
		result.accuracy = paramJSONObject.optInt("A");
		result.rssiRange.min = paramJSONObject.optInt("L");
		result.rssiRange.max = paramJSONObject.optInt("H");
		result.type = paramJSONObject.optInt("m");
	}
}
