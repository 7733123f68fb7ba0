/*
 * Defines the protocol buffer messages, encoded with Square Wire, that carry indoor fingerprint
 * data: a bundle holds a list of level bundles, each with a level id, a base and a macro
 * GridSystem, two lists of trained cell indices, a validCells byte string and a list of ApData
 * entries whose ApMacroCellInfo records hold float averages and integer lists. Every message is
 * immutable: values go into a mutable Builder, build() copies the lists into unmodifiable ones,
 * and Builder(message) copies them back out for editing. GridSystem and LevelBundle refuse to
 * build while a required field is unset. equals and hashCode cover every field, and the hash is
 * cached.
 */
package com.zalsalin.indoors.fingerprints;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import okio.ByteString;

import static com.squareup.wire.Message.Datatype.BYTES;
import static com.squareup.wire.Message.Datatype.DOUBLE;
import static com.squareup.wire.Message.Datatype.FLOAT;
import static com.squareup.wire.Message.Datatype.INT32;
import static com.squareup.wire.Message.Datatype.INT64;
import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Datatype.UINT32;
import static com.squareup.wire.Message.Label.PACKED;
import static com.squareup.wire.Message.Label.REPEATED;
import static com.squareup.wire.Message.Label.REQUIRED;

/**
 * Top-level message; its only field is the repeated levelBundle at tag 1, and all other message
 * types are nested inside it.
 */
public final class IndoorsBundle extends Message {
        
        /**
         * One entry per mac: the mac string, an unsigned index and a list of ApMacroCellInfo
         * records nested as repeated messages.
         */
        public static final class ApData extends Message {
            public static final class Builder extends Message.Builder<ApData> {
                public String mac;
                public Integer index;
                public List<ApMacroCellInfo> mCells;
                public Builder() {}
                /**
                 * Copying constructor for editing an existing message; copyOf gives the builder
                 * its own list, so changing it does not touch the message, and a null message
                 * leaves every field unset.
                 */
                public Builder(ApData message) {
                    super(message);
                    if (message == null)
                        return;
                    this.mac = message.mac;
                    this.index = message.index;
                    this.mCells = copyOf(message.mCells);
                }
                public Builder mac(String mac) {
                    this.mac = mac;
                    return this;
                }
                public Builder index(Integer index) {
                    this.index = index;
                    return this;
                }
                public Builder mCells(List<ApMacroCellInfo> mCells) {
                    // checkForNulls rejects a list that holds a null element, so a bad list fails
                    // here rather than during encoding.
                    this.mCells = checkForNulls(mCells);
                    return this;
                }	
            @Override
                public ApData build() {
                    return new ApData(this);
                }
            }    
            /**
             * Unset fields stay null in the message; these constants are the proto defaults a
             * reader falls back to, such as an empty mac or an empty cell list.
             */
            public static final String DEFAULT_MAC = "";
            public static final Integer DEFAULT_INDEX = 0;
            public static final List<ApMacroCellInfo> DEFAULT_MCELLS = Collections.emptyList();
            
            /**
             * Tag numbers, not field names, identify values in the encoded bytes, so a tag must
             * not change once bundles have been written with it.
             */
            @ProtoField(tag = 1, type = STRING)
            public final String mac;
            
            /**
             * UINT32 is held in a signed Integer, so an unsigned value above 2147483647 reads as
             * negative.
             */
            @ProtoField(tag = 2, type = UINT32)
            public final Integer index;
            
            @ProtoField(tag = 3, label = REPEATED)
            public final List<ApMacroCellInfo> mCells;
            
            private ApData(Builder builder) {
		setBuilder(builder);
		mac = builder.mac;
		index = builder.index;
		// The immutable copy freezes the list at build time; later changes to the builder's list
		// do not reach this message.
		mCells = immutableCopyOf(builder.mCells);
            }
            
	    @Override
            public boolean equals(Object o) {
		if (o == this)
                    return true;
		if (!(o instanceof ApData))
                    return false;
		ApData other = (ApData) o;
		// Message.equals(a, b) is the null-tolerant comparison, so two messages with the same
		// fields unset are equal.
		return equals(mac, other.mac) && equals(index, other.index)
					 && equals(mCells, other.mCells);
            }
            
	    @Override
            public int hashCode() {
		// The hash is cached in the inherited hashCode field, with 0 meaning not yet computed, so
		// a true hash of 0 is recomputed on every call. Null scalars add 0 and a null list adds 1:
		// mac null, index 5 and an empty mCells (hash 1) give 5, then 5*37+1 = 186.
		int result = hashCode;
		if (result == 0) {
                    result = mac != null ? mac.hashCode() : 0;
                    result = result * 37 + (index != null ? index.hashCode() : 0);
                    result = result * 37 + (mCells != null ? mCells.hashCode() : 1);
                    hashCode = result;
		}
		return result;
            }
        }
	    
	    /**
	     * Records held in ApData.mCells: ind, a global average and standard deviation as floats,
	     * and three integer lists cells, rssCnt and rssAvg.
	     */
	    public static final class ApMacroCellInfo extends Message {
		    public static final class Builder extends Message.Builder<ApMacroCellInfo> {
			    public Integer ind;
			    public Float globalRssAvg;
			    public Float globalRssStd;
			    public List<Integer> cells;
			    public List<Integer> rssCnt;
			    public List<Integer> rssAvg;

			    public Builder() {
			    }

			    public Builder(ApMacroCellInfo message) {
				    super(message);
				    if (message == null) return;
				    this.ind = message.ind;
				    this.globalRssAvg = message.globalRssAvg;
				    this.globalRssStd = message.globalRssStd;
				    // Each of the three lists is copied on its own, so the builder never shares a
				    // list with the message.
				    this.cells = copyOf(message.cells);
				    this.rssCnt = copyOf(message.rssCnt);
				    this.rssAvg = copyOf(message.rssAvg);
			    }

			    public Builder ind(Integer ind) {
				    this.ind = ind;
				    return this;
			    }

			    public Builder globalRssAvg(Float globalRssAvg) {
				    this.globalRssAvg = globalRssAvg;
				    return this;
			    }

			    public Builder globalRssStd(Float globalRssStd) {
				    this.globalRssStd = globalRssStd;
				    return this;
			    }

			    public Builder cells(List<Integer> cells) {
				    this.cells = checkForNulls(cells);
				    return this;
			    }

			    public Builder rssCnt(List<Integer> rssCnt) {
				    this.rssCnt = checkForNulls(rssCnt);
				    return this;
			    }

			    public Builder rssAvg(List<Integer> rssAvg) {
				    this.rssAvg = checkForNulls(rssAvg);
				    return this;
			    }

			    @Override
			    public ApMacroCellInfo build() {
				    return new ApMacroCellInfo(this);
			    }
		    }

		    public static final Integer DEFAULT_IND = 0;
		    public static final Float DEFAULT_GLOBALRSSAVG = 0F;
		    public static final Float DEFAULT_GLOBALRSSSTD = 0F;
		    public static final List<Integer> DEFAULT_CELLS = Collections.emptyList();
		    public static final List<Integer> DEFAULT_RSSCNT = Collections.emptyList();
		    public static final List<Integer> DEFAULT_RSSAVG = Collections.emptyList();


		    @ProtoField(tag = 1, type = UINT32)
		    public final Integer ind;

		    @ProtoField(tag = 2, type = FLOAT)
		    public final Float globalRssAvg;

		    @ProtoField(tag = 3, type = FLOAT)
		    public final Float globalRssStd;

		    /**
		     * Repeated INT32 without PACKED, so each element is written as its own tagged value.
		     */
		    @ProtoField(tag = 4, type = INT32, label = REPEATED)
		    public final List<Integer> cells;

		    @ProtoField(tag = 5, type = INT32, label = REPEATED)
		    public final List<Integer> rssCnt;

		    @ProtoField(tag = 6, type = INT32, label = REPEATED)
		    public final List<Integer> rssAvg;

		    private ApMacroCellInfo(Builder builder) {
			    setBuilder(builder);
			    this.ind = builder.ind;
			    this.globalRssAvg = builder.globalRssAvg;
			    this.globalRssStd = builder.globalRssStd;
			    // Each list is frozen independently; nothing here checks that cells, rssCnt and
			    // rssAvg have the same length.
			    this.cells = immutableCopyOf(builder.cells);
			    this.rssCnt = immutableCopyOf(builder.rssCnt);
			    this.rssAvg = immutableCopyOf(builder.rssAvg);
		    }

		    @Override
		    public boolean equals(Object o) {
			    if (o == this) return true;
			    if (!(o instanceof ApMacroCellInfo)) return false;
			    ApMacroCellInfo other = (ApMacroCellInfo) o;
			    return equals(ind, other.ind)
					    && equals(globalRssAvg, other.globalRssAvg)
					    && equals(globalRssStd, other.globalRssStd)
					    && equals(cells, other.cells)
					    && equals(rssCnt, other.rssCnt)
					    && equals(rssAvg, other.rssAvg);
		    }

		    @Override
		    public int hashCode() {
			    int result = hashCode;
			    // Same cached scheme as ApData: six fields folded with factor 37, where null ind
			    // or floats add 0 and null lists add 1.
			    if (result == 0) {
				    result = ind != null ? ind.hashCode() : 0;
				    result = result * 37 + (globalRssAvg != null ? globalRssAvg.hashCode() : 0);
				    result = result * 37 + (globalRssStd != null ? globalRssStd.hashCode() : 0);
				    result = result * 37 + (cells != null ? cells.hashCode() : 1);
				    result = result * 37 + (rssCnt != null ? rssCnt.hashCode() : 1);
				    result = result * 37 + (rssAvg != null ? rssAvg.hashCode() : 1);
				    hashCode = result;
			    }
			    return result;
		    }
	    }
        
	   /**
	    * One grid: lat0 and lng0 as doubles, rows and cols as unsigned counts, and a cell size;
	    * all five are REQUIRED.
	    */
	   public static final class GridSystem extends Message {
		   public static final class Builder extends Message.Builder<GridSystem> {
			   public Double lat0;
			   public Double lng0;
			   public Integer rows;
			   public Integer cols;
			   public Double size;

			   public Builder() {
			   }

			   public Builder(GridSystem message) {
				   super(message);
				   if (message == null) return;
				   this.lat0 = message.lat0;
				   this.lng0 = message.lng0;
				   this.rows = message.rows;
				   this.cols = message.cols;
				   this.size = message.size;
			   }

			   public Builder lat0(Double lat0) {
				   this.lat0 = lat0;
				   return this;
			   }

			   public Builder lng0(Double lng0) {
				   this.lng0 = lng0;
				   return this;
			   }

			   public Builder rows(Integer rows) {
				   this.rows = rows;
				   return this;
			   }

			   public Builder cols(Integer cols) {
				   this.cols = cols;
				   return this;
			   }

			   public Builder size(Double size) {
				   this.size = size;
				   return this;
			   }

			   @Override
			   public GridSystem build() {
				   // checkRequiredFields fails the build when any REQUIRED field is still null, so
				   // all five setters must be called first.
				   checkRequiredFields();
				   return new GridSystem(this);
			   }
		   }

		   /**
		    * All-zero defaults, which describe a grid with no rows, no columns and a size of 0.
		    */
		   public static final Double DEFAULT_LAT0 = 0D;
		   public static final Double DEFAULT_LNG0 = 0D;
		   public static final Integer DEFAULT_ROWS = 0;
		   public static final Integer DEFAULT_COLS = 0;
		   public static final Double DEFAULT_SIZE = 0D;

		   @ProtoField(tag = 1, type = DOUBLE, label = REQUIRED)
		   public final Double lat0;

		   @ProtoField(tag = 2, type = DOUBLE, label = REQUIRED)
		   public final Double lng0;

		   @ProtoField(tag = 3, type = UINT32, label = REQUIRED)
		   public final Integer rows;

		   @ProtoField(tag = 4, type = UINT32, label = REQUIRED)
		   public final Integer cols;

		   @ProtoField(tag = 5, type = DOUBLE, label = REQUIRED)
		   public final Double size;

		   /**
		    * No lists here, so every field is assigned by reference; Double and Integer are
		    * immutable.
		    */
		   private GridSystem(Builder builder) {
			   setBuilder(builder);
			   this.lat0 = builder.lat0;
			   this.lng0 = builder.lng0;
			   this.rows = builder.rows;
			   this.cols = builder.cols;
			   this.size = builder.size;
		   }

		   @Override
		   public boolean equals(Object o) {
			   if (o == this) return true;
			   if (!(o instanceof GridSystem)) return false;
			   GridSystem other = (GridSystem) o;
			   return equals(lat0, other.lat0)
					   && equals(lng0, other.lng0)
					   && equals(rows, other.rows)
					   && equals(cols, other.cols)
					   && equals(size, other.size);
		   }

		   @Override
		   public int hashCode() {
			   int result = hashCode;
			   if (result == 0) {
				   // Every field is a scalar, so each null adds 0 before the factor 37 is applied.
				   result = lat0 != null ? lat0.hashCode() : 0;
				   result = result * 37 + (lng0 != null ? lng0.hashCode() : 0);
				   result = result * 37 + (rows != null ? rows.hashCode() : 0);
				   result = result * 37 + (cols != null ? cols.hashCode() : 0);
				   result = result * 37 + (size != null ? size.hashCode() : 0);
				   hashCode = result;
			   }
			   return result;
		   }
	   }   

    /**
     * One level: a required 64-bit levelId, optional baseGrid and macroGrid, two packed index
     * lists trainedCells and trainedMCells, a raw validCells byte string and the list of ApData.
     */
    public static final class LevelBundle extends Message {

        public static final class Builder extends Message.Builder<LevelBundle> {

            public Long levelId;
            public GridSystem baseGrid;
            public GridSystem macroGrid;
            public List<Integer> trainedCells;
            public List<Integer> trainedMCells;
            public ByteString validCells;
            public List<ApData> data;

            public Builder() {
            }

            public Builder(LevelBundle message) {
                super(message);
                if (message == null) return;
                this.levelId = message.levelId;
                // The nested GridSystem messages and the ByteString are shared, not copied; all
                // are immutable, so only the lists go through copyOf.
                this.baseGrid = message.baseGrid;
                this.macroGrid = message.macroGrid;
                this.trainedCells = copyOf(message.trainedCells);
                this.trainedMCells = copyOf(message.trainedMCells);
                this.validCells = message.validCells;
                this.data = copyOf(message.data);
            }

            public Builder levelId(Long levelId) {
                this.levelId = levelId;
                return this;
            }

            public Builder baseGrid(GridSystem baseGrid) {
                this.baseGrid = baseGrid;
                return this;
            }

            public Builder macroGrid(GridSystem macroGrid) {
                this.macroGrid = macroGrid;
                return this;
            }

            public Builder trainedCells(List<Integer> trainedCells) {
                this.trainedCells = checkForNulls(trainedCells);
                return this;
            }

            public Builder trainedMCells(List<Integer> trainedMCells) {
                this.trainedMCells = checkForNulls(trainedMCells);
                return this;
            }

            public Builder validCells(ByteString validCells) {
                this.validCells = validCells;
                return this;
            }

            public Builder data(List<ApData> data) {
                this.data = checkForNulls(data);
                return this;
            }

            @Override
            public LevelBundle build() {
                // Only levelId is REQUIRED, so the build fails only when it is unset; missing
                // grids, lists or bytes still build.
                checkRequiredFields();
                return new LevelBundle(this);
            }
        }
        /**
         * No defaults exist for baseGrid and macroGrid; an unset grid stays null.
         */
        public static final Long DEFAULT_LEVELID = 0L;
        public static final List<Integer> DEFAULT_TRAINEDCELLS = Collections.emptyList();
        public static final List<Integer> DEFAULT_TRAINEDMCELLS = Collections.emptyList();
        public static final ByteString DEFAULT_VALIDCELLS = ByteString.EMPTY;
        public static final List<ApData> DEFAULT_DATA = Collections.emptyList();

        @ProtoField(tag = 1, type = INT64, label = REQUIRED)
        public final Long levelId;

        /**
         * Optional nested message, which may be null after building or decoding.
         */
        @ProtoField(tag = 2)
        public final GridSystem baseGrid;

        @ProtoField(tag = 3)
        public final GridSystem macroGrid;

        /**
         * PACKED writes all values as one length-delimited run rather than one tag per value,
         * unlike the REPEATED int lists in ApMacroCellInfo.
         */
        @ProtoField(tag = 4, type = UINT32, label = PACKED)
        public final List<Integer> trainedCells;

        @ProtoField(tag = 5, type = UINT32, label = PACKED)
        public final List<Integer> trainedMCells;

        /**
         * Raw bytes kept as an okio ByteString; this class does not interpret their contents.
         */
        @ProtoField(tag = 6, type = BYTES)
        public final ByteString validCells;

        @ProtoField(tag = 7, label = REPEATED)
        public final List<ApData> data;

        private LevelBundle(Builder builder) {
            setBuilder(builder);
            this.levelId = builder.levelId;
            this.baseGrid = builder.baseGrid;
            this.macroGrid = builder.macroGrid;
            this.trainedCells = immutableCopyOf(builder.trainedCells);
            this.trainedMCells = immutableCopyOf(builder.trainedMCells);
            // Assigned directly, since ByteString is immutable and needs no copy.
            this.validCells = builder.validCells;
            this.data = immutableCopyOf(builder.data);
        }

        @Override
        public boolean equals(Object o) {
            if (o == this)
                return true;
            if (!(o instanceof LevelBundle))
                return false;
            LevelBundle other = (LevelBundle) o;
            return equals(levelId, other.levelId)
		    && equals(baseGrid, other.baseGrid)
                    && equals(macroGrid, other.macroGrid)
                    && equals(trainedCells, other.trainedCells)
                    && equals(trainedMCells, other.trainedMCells)
                    && equals(validCells, other.validCells)
                    && equals(data, other.data);
        }

        @Override
        public int hashCode() {
            int result = hashCode;
            // Null scalars, grids and validCells add 0 and null lists add 1, folded with factor 37
            // in field order, so reordering the lines changes every hash.
            if (result == 0) {
                result = levelId != null ? levelId.hashCode() : 0;
                result = result * 37 + (baseGrid != null ? baseGrid.hashCode() : 0);
                result = result * 37 + (macroGrid != null ? macroGrid.hashCode() : 0);
                result = result * 37 + (trainedCells != null ? trainedCells.hashCode() : 1);
                result = result * 37 + (trainedMCells != null ? trainedMCells.hashCode() : 1);
                result = result * 37 + (validCells != null ? validCells.hashCode() : 0);
                result = result * 37 + (data != null ? data.hashCode() : 1);
                hashCode = result;
            }
            return result;
        }
    }
    /**
     * Builder for the top-level message; levelBundle is its only field.
     */
    public static final class Builder extends Message.Builder<IndoorsBundle> {
        
        public List<LevelBundle> levelBundle;
        
        public Builder() {
        }
        
        public Builder(IndoorsBundle message) {
            super(message);
            if (message == null)
                return;
            this.levelBundle = copyOf(message.levelBundle);
        }
        
        public Builder levelBundle(List<LevelBundle> levelBundle) {
            this.levelBundle = checkForNulls(levelBundle);
            return this;
        }
        
        @Override
        public IndoorsBundle build() {
            // No required field, so a bundle with no levels builds.
            return new IndoorsBundle(this);
        }
    }
    
    /**
     * An unset levelBundle stays null; this empty list is the default to fall back to.
     */
    public static final List<LevelBundle> DEFAULT_LEVELBUNDLE = Collections.emptyList();
  
    @ProtoField(tag = 1, label = REPEATED)
    public final List<LevelBundle> levelBundle;
    
    private IndoorsBundle(Builder builder) {
        setBuilder(builder);
        // Freezes the level list; each LevelBundle inside it is already immutable.
        this.levelBundle = immutableCopyOf(builder.levelBundle);
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof IndoorsBundle))
            return false;
        IndoorsBundle other = (IndoorsBundle) o;
        return equals(levelBundle, other.levelBundle);
    }
    
    @Override
    public int hashCode() {
        int result = hashCode;
        // Caches into the inherited hashCode field in one expression; a null list hashes to 1, and
        // a result of 0 is recomputed on every call.
        return result != 0 ? result : (hashCode = levelBundle != null ? levelBundle.hashCode() : 1);
    }
    
}
