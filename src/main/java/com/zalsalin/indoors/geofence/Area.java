/*
 * Builds a polygon geofence from JSON and tests whether a point lies inside it. fromJson needs a
 * recognised type and behavior and reads the first ring of "vertexes" into LatLng pairs, returning
 * null if any part is invalid. contains compares x with lat and y with lng.
 */
package com.zalsalin.indoors.geofence;

import java.util.ArrayList;
import java.util.List;

import com.zalsalin.indoors.locate.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

public class Area extends FilterParser {

	public GeometryType type = GeometryType.AREA;
	public enum Behavior {
		INCLUDE, EXCLUDE;
		public static Behavior parse(String s) {
			// Case-insensitive match; any other text yields null, which makes fromJson reject the
			// area.
			if ("include".compareToIgnoreCase(s)==0)
				return INCLUDE;
			if ("exclude".compareToIgnoreCase(s)==0)
				return EXCLUDE;
			return null;
		}
	};

	public Behavior behavior;
	public LatLng[] vertices;

	public Area(Behavior beh, List<LatLng> points) {
		super(GeometryKind.GEOMETRY);
		behavior = beh;
		vertices = new LatLng[points.size()];
		for (int i = 0; i < points.size(); ++i) {
			vertices[i] = points.get(i);
		}
		
	}
	
	static public Area fromJson(JSONObject j) {
		if (j==null)
			return null;
		Area.GeometryType t = Area.GeometryType.fromString(j.optString("type"));
		Area.Behavior beh = Area.Behavior.parse(j.optString("behavior"));
		if (t==null || beh==null)
			return null;
		
		List<LatLng> ll = new ArrayList<LatLng>();
		JSONArray varr = j.optJSONArray("vertexes");
		// Only the first ring is read; further rings are ignored.
		JSONArray arr = varr!=null ? varr.optJSONArray(0) : null;
		if (arr!=null) {
			for (int i=0; i<arr.length(); ++i) {
				JSONArray va = arr.optJSONArray(i);
				// One missing or non-numeric coordinate discards every vertex, so fromJson returns
				// null.
				if (va==null || Double.isNaN(va.optDouble(0)) || Double.isNaN(va.optDouble(1))){
					ll.clear();
					break;
				}
				ll.add(new LatLng(va.optDouble(0),va.optDouble(1)));
			}
		}
		if (ll.size()>0) {
			return new Area(beh, ll);
		} 
		return null;
	}

	public boolean contains(double x, double y) {
		int nvert = vertices.length;
		boolean in = false;
		// Even-odd ray test: j trails i, so the first edge runs from the last vertex back to the
		// first.
		for (int i = 0, j = nvert - 1; i < nvert; j = i++) {
			// A square (0,0),(0,2),(2,2),(2,0) with point (1,1) flips once, giving true.
			if (((vertices[i].lat > x) != (vertices[j].lat > x))
					&& (y < (vertices[j].lng-vertices[i].lng) * (x - vertices[i].lat) / (vertices[j].lat-vertices[i].lat) + vertices[i].lng))
				in = !in;
		}
		return in;
	}

	@Override
	public String toString() {
		return String.format("Area %s, %d vertexes",behavior,vertices.length);
	}

}
