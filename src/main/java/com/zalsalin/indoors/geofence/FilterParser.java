package com.zalsalin.indoors.geofence;

import org.json.JSONObject;

/**
 * Base of the geometric filters a fingerprint map applies, and their parser.
 */
public abstract class FilterParser {

    public enum GeometryKind {
        GEOMETRY
    }

    public enum GeometryType {
        AREA;

        /** The type named by s, whatever its case; null for anything else. */
        public static GeometryType fromString(String s) {
            // Case is ignored, so "area" and "AREA" both give AREA; a null s matches nothing and
            // gives null.
            for (GeometryType t : values()) {
                if (t.name().equalsIgnoreCase(s)) {
                    return t;
                }
            }
            return null;
        }
    }

    public final GeometryKind kind;

    protected FilterParser(GeometryKind kind) {
        this.kind = kind;
    }

    /**
     * Parses {"type": "area", "behavior": "include"|"exclude", "vertexes": [[[lat, lng], ...]]};
     * null when the object is no usable filter.
     */
    public static FilterParser parse(JSONObject json) {
        // Every filter goes through Area.fromJson, as AREA is the only geometry type.
        return Area.fromJson(json);
    }
}
