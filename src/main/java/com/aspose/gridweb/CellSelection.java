/*
 * Holds a list of sort keys over a rectangular sheet area and reorders that area's rows or columns
 * by them. Keys are added through addEntry, setStart and setEnd. rebuildEntries, called directly
 * or through applyTo with a borrowed sheet, keeps the keys lying inside the area and works out
 * which lines take part. It then computes a permutation, either with the value-array sorters or
 * through colour-sorting slots, and moves the cells. Rows are staged in a temporary row buffer and
 * written back in sorted order, while columns are moved cell by cell along permutation cycles.
 * Comments inside the area are detached first, reattached by copyCell as their cells move, and the
 * rest are restored at the end.
 */
package com.aspose.gridweb;

import com.aspose.gridweb.internal.helpers.ArrayUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CellSelection {
	Workbook workbook;
	int offset = 0;
	byte f1;
	boolean enabled = true;
	private boolean skipFirst;
	/**
	 * Area to sort; CellStyle.DEFAULT until setArea or applyTo replaces it.
	 */
	private CellStyle area = CellStyle.DEFAULT;
	/**
	 * Set only by setArea; while false, a RangeSelection source supplies the area in getArea and
	 * in rebuildEntries.
	 */
	private boolean areaSet;
	/**
	 * When true, entries name rows and the area's columns are reordered; otherwise entries name
	 * columns and rows are reordered.
	 */
	private boolean vertical;
	private Object source;
	private boolean locked;
	private boolean shared;
	/**
	 * Sheet whose cells are moved, taken from a range source in setSource or swapped in for one
	 * applyTo call; rebuildEntries dereferences it, so it must be set before that call.
	 */
	private SheetModel grid;
	private SelectionEntryList entries;
	/**
	 * firstLine, gapStart and restStart are copied here by the colour branch of rebuildEntries so
	 * lineOf can map slot numbers to lines from inside the key sources.
	 */
	private int firstLine;
	private int gapStart;
	private int restStart;

	/**
	 * Entries start empty; setSource then picks the workbook and sheet from the source.
	 */
	CellSelection(Object obj) {
		entries = new SelectionEntryList();
		setSource(obj);
	}
	public SelectionEntryList getEntryList() {
		return entries;
	}
	/**
	 * An explicitly set area wins; otherwise a RangeSelection source's area is used, and for any
	 * other source the stored field.
	 */
	CellStyle getArea() {
		if (areaSet) {
			return area;
		}
		if (source instanceof RangeSelection) {
			return ((RangeSelection)source).getArea();
		}
		return area;
	}
	/**
	 * Clears all entries, so keys must be added again after the area changes.
	 */
	void setArea(CellStyle area) {
		this.areaSet = true;
		this.area = area;
		entries.clear();
	}

	Object getSource() {
		return source;
	}

	/**
	 * A Workbook source sets only the workbook, range sources also set the sheet, and any other
	 * type is stored without setting either.
	 */
	void setSource(Object source) {
		this.source = source;
		if (source instanceof Workbook) {
			workbook = (Workbook) source;
		}
		else if (source instanceof RangeSelection) {
			RangeSelection r = (RangeSelection) source;
			grid = r.getRange().getCells();
			workbook = r.getRange().getWorkbook();
		}
		else if (source instanceof CellRangeRef) {
			CellRangeRef r = (CellRangeRef)source;
			grid = r.getCells();
			workbook = r.getWorkbook();
		}
	}
	
	public boolean isSkipFirst() {
		return skipFirst;
	}
	public void setSkipFirst(boolean skipFirst) {
		this.skipFirst = skipFirst;
	}
	/**
	 * start is the row or column index the key reads and end its order; an order of 1 makes the
	 * key descending in the sort runs.
	 */
	public void addEntry(int start, int end) {
		SelectionEntry e = new SelectionEntry(this);
		e.index = start;
		e.order = end;
		entries.add(e);
	}
	void addEntryObject(SelectionEntry e) {
		entries.add(e);
	}
	/**
	 * Writes the index of the first entry, creating that entry when the list is empty; setEnd does
	 * the same for the order.
	 */
	public void setStart(int start) {
		if (entries.size() > 0) entries.get(0).index = start;
		else {
			SelectionEntry o = new SelectionEntry(this);
			o.index = start;
			entries.add(o);
		}
	}
	/**
	 * Reads the first entry through getKeyIndex rather than its raw index, and gives 0 when
	 * absent, as getSecond and getThird do.
	 */
	public int getStart() {
		if (entries.size() > 0) return entries.get(0).getKeyIndex();
		return 0;
	}
	public void setEnd(int end) {
		if (entries.size() > 0) entries.get(0).order = end;
		else {
			SelectionEntry o = new SelectionEntry(this);
			o.order = end;
			entries.add(o);
		}
	}
	public int getSecond() {
		if (entries.size() > 1) return entries.get(1).getKeyIndex();
		return 0;
	}
	public int getThird() {
		if (entries.size() > 2) return entries.get(2).getKeyIndex();
		return 0;
	}
	public boolean isVertical() {
		return vertical;
	}
	public void setVertical(boolean vertical) {
		this.vertical = vertical;
	}
	public boolean isLocked() {
		return locked;
	}
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	public void applyTo(SheetModel grid, CellStyle range) {
		// The sheet is held only for this call, and rebuildEntries needs it set. With a
		// RangeSelection source and no area set explicitly, that source's area replaces range.
		SheetModel old = this.grid;
		this.grid = grid;
		this.area = range;
		rebuildEntries();
		this.grid = old;
	}
	/**
	 * Sorts the area by the kept entries in list order, first key most significant, then moves the
	 * cells. It returns without changes when no entry lies inside the area, when the next line
	 * after firstLine sits exactly on the area's last line, or when the computed order leaves
	 * every line in place.
	 */
	public void rebuildEntries() {
		if (source instanceof RangeSelection && !areaSet) {
			area = ((RangeSelection)source).getArea();
		}
		grid.getDocument().getOptions().setEnabled(false);
		//
		// Collect the entries that lie within the area.
		//
		int f;
		int l;
		// f..l is the span an entry index must fall in: the area's rows for vertical sorts, its
		// columns otherwise.
		if (vertical) {
			f = area.startRow;
			l = area.endRow;
		}
		else {
			f = area.startColumn;
			l = area.endColumn;
		}
		// e1 and e2 end as the lowest and highest index among value keys, bounding the block the
		// value-only branch reads.
		int e1 = l+1;
		int e2 = -1;
		int[] entryIdx = new int[entries.size()];
		int ec = 0;
		boolean valsOnly = true;
		boolean topEntry = false;
		for (int ei = 0; ei < entries.size(); ++ei) {
			SelectionEntry e = entries.get(ei);
			// Entries outside the span and type 3 entries are ignored; entryIdx keeps the list
			// positions of the rest in order.
			if (e.index > l || e.index < f) continue;
			if (e.type == 3) continue;
			entryIdx[ec++] = ei;
			// Any non-value key sends the sort through the slot branch, where types 1 and 2 are
			// handled as colour keys.
			if (e.type != 0) {
				valsOnly = false;
				continue;
			}
			// topEntry records whether any value key is descending; it switches on the per-key
			// flags passed to sortMultiple.
			if (!topEntry && e.order == 1) topEntry = true;
			if (e.index < e1) e1 = e.index;
			if (e.index > e2) e2 = e.index;
		}
		if (ec == 0) return;
		//
		// Determine where the data to sort begins.
		//
		int gapStart = -1;
		int restStart = -1;
		int firstLine;
		// Three layouts follow: gapStart < 0 sorts firstLine to the end as one block, gapStart ==
		// firstLine sorts only restStart to the end, and gapStart == firstLine+1 sorts firstLine
		// plus restStart to the end, leaving the lines between in place. Example: firstLine 2,
		// nextIndex(2)=2, nextIndex(3)=5 and end 8 give gapStart 3 and restStart 5.
		if (vertical) {
			firstLine = skipFirst ? area.startColumn+1 : area.startColumn;
			restStart = grid.getColumns().nextIndex(firstLine);
			// firstLine itself is found, so look past it; if the next line is directly at
			// firstLine+1 or beyond the end, the span is sorted as one block.
			if (restStart == firstLine) {
				restStart = grid.getColumns().nextIndex(firstLine+1);
				if (restStart > firstLine + 1 && restStart <= area.endColumn) gapStart = firstLine + 1;
				else restStart = -1;
			}
			else if (restStart > area.endColumn) {
				restStart = -1;
			}
			else if (restStart == area.endColumn) {
				return;
			}
			else {
				gapStart = firstLine;
			}
		}
		else {
			// Same layout choice as above, over rows.
			firstLine = skipFirst ? area.startRow+1 : area.startRow;
			restStart = grid.getRows().nextIndex(firstLine);
			if (restStart == firstLine) {
				restStart = grid.getRows().nextIndex(firstLine+1);
				if (restStart > firstLine + 1 && restStart <= area.endRow) gapStart = firstLine + 1;
				else restStart = -1;
			}
			else if (restStart > area.endRow) {
				restStart = -1;
			}
			else if (restStart == area.endRow) {
				return;
			}
			else {
				gapStart = firstLine;
			}
		}
		//
		// Sort through the slots when colour keys are involved.
		//
		int[] offsets = null;
		if (!valsOnly) {
			SortSlot[] slots;
			if (gapStart < 0) {
				// One slot per sorted line. Example with gapStart>firstLine, firstLine=2, restStart=5
				// and end 8: 8-5+2 = 5 slots, for line firstLine and lines 5 to 8.
				slots = new SortSlot[(vertical ? area.endColumn : area.endRow) - firstLine + 1];
			}
			else {
				// With gapStart == firstLine the slots cover only restStart to the end; restStart
				// 5 and end 8 give 4 slots.
				slots = new SortSlot[(vertical ? area.endColumn : area.endRow) - restStart + (gapStart > firstLine ? 2 : 1)];
			}
			for (int i = 0; i < slots.length; ++i) {
				slots[i] = new SortSlot(i);
			}
			this.firstLine = firstLine;
			this.gapStart = gapStart;
			this.restStart = restStart;
			// Column styles and the style table feed the colour key sources built below.
			StyleResolver columnStyles = new ColumnStyleResolver(grid, -1, -1);
			StyleTable cellStyles = grid.getDocument().getStyleTable();
			Context ctx = null;
			SortRun run = null;
			int runType = 0;
			boolean descending = false;
			for (int ej = 0; ej < ec; ++ej) {
				SelectionEntry e = entries.get(entryIdx[ej]);
				SortColumn keyColumn = null;
				if (e.type == 0) {
					// Consecutive value keys of the same direction share one ValueSortRun; a new
					// run starts on the first key, after a colour key, or when the direction
					// changes. The context is created once and closed after the loop.
					if (ej == 0 || runType != 0 || e.order != (descending ? 1 : 0)) {
						runType = 0;
						descending = e.order == 1;
						if (ctx == null) ctx = EvaluationContexts.create(grid.worksheet, 3);
						run = new ValueSortRun(slots, descending, ctx, !locked, shared, e.getCustomOrderMap());
					}
					// The key row's reader covers the sorted lines in slot order; in the gap
					// layout the first line is read as a single value ahead of the rest, matching
					// slot 0.
					if (vertical) {
						if (gapStart < 0) {
							RangeOperand range = new RangeOperand(32, CellRefs.ofArea(e.index, firstLine, e.index, area.endColumn));
							keyColumn = new ValueSource(range.resolve(ctx, false));
						}
						else if (gapStart > firstLine) {
							RangeOperand firstRange = new RangeOperand(32, CellRefs.ofCell(e.index, firstLine));
							keyColumn = new HeaderThenValues(firstRange.evaluateFirst(ctx), new RangeOperand(32, CellRefs.ofArea(e.index, restStart, e.index, area.endColumn)).resolve(ctx, false));
						}
						else {
							RangeOperand range = new RangeOperand(32, CellRefs.ofArea(e.index, restStart, e.index, area.endColumn));
							keyColumn = new ValueSource(range.resolve(ctx, false));
						}
					}
					else {
						// Mirrors the vertical case with the key in column e.index.
						if (gapStart < 0) {
							RangeOperand range = new RangeOperand(32, CellRefs.ofArea(firstLine, e.index, area.endRow, e.index));
							keyColumn = new ValueSource(range.resolve(ctx, false));
						}
						else if (gapStart > firstLine) {
							RangeOperand firstRange = new RangeOperand(32, CellRefs.ofCell(firstLine, e.index));
							keyColumn = new HeaderThenValues(firstRange.evaluateFirst(ctx), new RangeOperand(32, CellRefs.ofArea(restStart, e.index, area.endRow, e.index)).resolve(ctx, false));
						}
						else {
							RangeOperand range = new RangeOperand(32, CellRefs.ofArea(restStart, e.index, area.endRow, e.index));
							keyColumn = new ValueSource(range.resolve(ctx, false));
						}
					}
				}
				else if (e.type == 1 || e.type == 2) {
					runType = e.type;
					descending = e.order == 1;
					run = new ColorSortRun(slots, descending, e.getColor());
					if (vertical) {
						// With no stored record for the key row, colours come from column styles
						// alone.
						int ti = grid.getRowStore().find(e.index);
						if (ti < 0) {
							keyColumn = new OffsetRowSource(cellStyles, runType == 2, columnStyles, firstLine);
						}
						else {
							keyColumn = new TableRowSource(cellStyles, runType == 2, columnStyles, firstLine, grid.getRowStore().get(ti));
						}
					}
					else {
						// The key column's own column style supplies the fallback colour.
						keyColumn = new FormulaRowSource(grid, runType == 2, e.index, columnStyles.resolve(e.index), firstLine);
					}
				}
				// The first key starts the ordering and later keys append to it; a false return
				// stops adding keys, and the slots keep the order reached so far.
				if (ej == 0) {
					if (!run.start(keyColumn)) {
						keyColumn.close();
						break;
					}
				}
				else if (!run.append(keyColumn)) {
					keyColumn.close();
					break;
				}
				keyColumn.close();
			}
			if (ctx != null) ctx.close();
			// offsets stays null while every slot keeps its own position, and the method then
			// returns without moving anything. Otherwise offsets[j] is the slot whose line goes to
			// position j, with entries before the first moved slot set to j directly.
			for (int i = 0; i < slots.length; ++i) {
				if (slots[i].position == i) continue;
				offsets = new int[slots.length];
				for (int j = 0; j < slots.length; ++j) {
					offsets[j] = j < i ? j : slots[j].position;
				}
				break;
			}
			if (offsets == null) return;
		}
		else {
			// Value-only keys: one reader over keys e1..e2 across the sorted lines feeds the array
			// sorters, which return relative positions or null.
			Context ctx = EvaluationContexts.create(grid.worksheet, 3);
			RunReader item;
			boolean skipRows;
			if (vertical) {
				if (gapStart < 0) {
					RangeOperand range = new RangeOperand(32, CellRefs.ofArea(e1, firstLine, e2, area.endColumn));
					item = range.resolve(ctx, false);
					skipRows = true;
				}
				else if (gapStart > firstLine) {
					if (ec == 1) {
						RangeOperand firstRange = new RangeOperand(32, CellRefs.ofArea(e1, firstLine, e2, firstLine));
						RunReader first = firstRange.resolve(ctx, false);
						RangeOperand restRange = new RangeOperand(32, CellRefs.ofArea(e1, restStart, e2, area.endColumn));
						RunReader rest = restRange.resolve(ctx, false);
						item = new CompositeRunReader(new RunReader[]{first, rest}, 11, false);
					}
					else {
						RangeOperand firstRange = new RangeOperand(32, CellRefs.ofArea(e1, firstLine, e2, firstLine));
						RunReader first = new WrappedValueArray(firstRange.resolve(ctx, false), 11);
						RangeOperand restRange = new RangeOperand(32, CellRefs.ofArea(e1, restStart, e2, area.endColumn));
						RunReader rest = new WrappedValueArray(restRange.resolve(ctx, false), 11);
						item = new ConcatValueArray(new RunReader[]{first, rest}, ArrayJoinOptions.DEFAULT, 11);
					}
					skipRows = false;
				}
				else {
					RangeOperand range = new RangeOperand(32, CellRefs.ofArea(e1, restStart, e2, area.endColumn));
					item = range.resolve(ctx, false);
					skipRows = true;
				}
			}
			else {
				if (gapStart < 0) {
					RangeOperand range = new RangeOperand(32, CellRefs.ofArea(firstLine, e1, area.endRow, e2));
					item = range.resolve(ctx, false);
				}
				else if (gapStart > firstLine) {
					RangeOperand firstRange = new RangeOperand(32, CellRefs.ofArea(firstLine, e1, firstLine, e2));
					RunReader first = firstRange.resolve(ctx, false);
					RangeOperand restRange = new RangeOperand(32, CellRefs.ofArea(restStart, e1, area.endRow, e2));
					RunReader rest = restRange.resolve(ctx, false);
					item = new ConcatValueArray(new RunReader[]{first, rest}, ArrayJoinOptions.DEFAULT, 11);
				}
				else {
					RangeOperand range = new RangeOperand(32, CellRefs.ofArea(restStart, e1, area.endRow, e2));
					item = range.resolve(ctx, false);
				}
				skipRows = false;
			}
			// With one key the sorter gets its direction through topEntry and its custom order
			// map.
			if (ec == 1) {
				offsets = ValueArraySorter.sortSingle(item, ctx, topEntry, !locked, shared, entries.get(entryIdx[0]).getCustomOrderMap());
			}
			else {
				BitFlags hdr = topEntry ? BitFlags.create(ec) : null;
				HashMap[] attrs = null;
				for (int j = 0; j < ec; ++j) {
					SelectionEntry e = entries.get(entryIdx[j]);
					// Key indices become offsets inside the e1..e2 block; e1 4 with keys 4 and 6
					// gives 0 and 2.
					entryIdx[j] = e.index - e1;
					// Each bit marks a descending key at the same position as in entryIdx.
					if (topEntry && e.order == 1) {
						hdr.set(j, true);
					}
					// attrs is allocated only when some key has a custom order, and stays null
					// otherwise.
					if (e.customOrder != null) {
						if (attrs == null) attrs = new HashMap[ec];
						attrs[j] = e.getCustomOrderMap();
					}
				}
				// entryIdx was sized for all entries, so it is trimmed to the ec kept keys.
				if (ec < entryIdx.length) {
					int[] ea = new int[ec];
					System.arraycopy(entryIdx, 0, ea, 0, ec);
					entryIdx = ea;
				}
				offsets = ValueArraySorter.sortMultiple(item, ctx, entryIdx, hdr, skipRows, !locked, shared, attrs);
			}
			// Reader and context are closed before any cell moves.
			item.close(true);
			ctx.close();
			if (offsets == null) return;
		}
		//
		// Turn the sorted positions into absolute row or column indices.
		//
		if (gapStart < 0) {
			for (int i = 0; i < offsets.length; ++i) {
				offsets[i] = offsets[i] + firstLine;
			}
		}
		else if (gapStart > firstLine) {
			boolean s = true;
			for (int i = 0; i < offsets.length; ++i) {
				// Only the first 0 stands for firstLine; the flag keeps later values on the rest
				// mapping.
				if (s && offsets[i] == 0) { offsets[i] = firstLine; s = false; }
				else {
					offsets[i] = offsets[i] + restStart - 1;
				}
			}
		}
		else {
			for (int i = 0; i < offsets.length; ++i) {
				offsets[i] = offsets[i] + restStart;
			}
		}
		int i;
		//
		// Detach the comments inside the area; they are added back when the cells they belong to
		// are copied, and the others at their old place once the move is done.
		//
		HashMap comments = null;
		// Walks backwards so removeAt does not shift comments still to be visited; keys use the
		// same SheetCell.key form that copyCell looks up.
		for (i = grid.worksheet.getComments().size() - 1; i >= 0; --i) {
			CellComment obj = grid.worksheet.getComments().get(i);
			if (area.containsRow(obj.getRow()) && area.containsColumn(obj.getColumn())){
				if (comments == null) {
					comments = new HashMap();
				}
				comments.put(SheetCell.key(0, obj.getRow(), obj.getColumn()), obj);
				grid.worksheet.getComments().removeAt(i);
			}
		}
		//
		// Now move rows around.
		//
		grid.releaseRows(area.startRow, area.endRow, false);
		grid.invalidate();
		grid.getRows().cache.clear();
		// offsets[i] names the column whose cells go to column firstLine+i; entries already
		// handled or already in place are set to -1.
		if (vertical) {
			for (i = 0; i < offsets.length; ++i) {
				int t2 = offsets[i];
				if (t2 == -1 || t2 == firstLine+i) {
					offsets[i] = -1;
					continue;
				}
				ArrayList t1 = new ArrayList();
				int x = firstLine+i;
				int y = i;
				// The source column's cells are lifted out before the cycle starts, so they
				// survive the first write.
				collectCells(area.startRow, area.endRow, t2, t1);
				// Follows one permutation cycle. Cells lifted from the source column are written
				// to x, and x's old cells are carried on to whichever slot takes x as its source.
				// Example with firstLine=2 and offsets [3,2]: column 3 goes to 2, then the old column 2
				// goes to 3, and the loop ends because no slot names 3.
				while (y != -1) {
					t1 = moveCells(x, t1, area.startRow, area.endRow, comments);
					offsets[y] = -1;
					y = indexOf(offsets, x);
					x = firstLine+y;
				}
			}
		}
		else {
			// rd is the next row to write. Area item ranges are copied into h, updated by
			// copyRange as rows move, and applied only once all rows are written.
			int rd = firstLine;
			AreaItemCollection styleCollection = grid.worksheet.getAreaItems();
			CellStyle[] h = new CellStyle[styleCollection.size()];
			for (i = 0; i < h.length; ++i) {
				h[i] = CellStyle.copyOf(styleCollection.get(i).getArea());
			}
			RowBuffer tempRows = new RowBuffer(grid, grid.createStorage(area.endRow - area.startRow + 1, 10, area.endColumn - area.startColumn + 1, 5));
			SheetRow rr = null;
			// Every row from firstLine is copied to the buffer, and its cells in the column span are
			// stripped from the live row, so writing back cannot overwrite unread data. The inner
			// loop breaks past endColumn, which relies on cells being ordered by column.
			for (i = firstLine; i <= area.endRow; ++i) {
				rr = grid.getRows().getRow(i, true, false, false);
				if (rr == null) continue;
				SheetRow tempRow = tempRows.createRow(i, Math.min(rr.getCellCount(), area.endColumn - area.startColumn + 1));
				tempRow.copyFrom(rr);
				if (rr.getIndex() >= gapStart && rr.getIndex() < restStart) rr.setFlags((byte)0);
				int sc = -1;
				int endIdx = -1;
				for (int j = 0; j < rr.getCellCount(); ++j) {
					SheetCell e = rr.getCell(rr.cells.keyAt(j));
					if (e.getColumn() < area.startColumn) {
						continue;
					}
					else if (e.getColumn() > area.endColumn) {
						break;
					}
					else {
						if (sc == -1) sc = j;
						endIdx = j;
						tempRow.cells.put(-1, e.record);
					}
				}
				// The cells in the column span form one run from sc to endIdx and are removed in a
				// single call.
				if (sc != -1) {
					rr.removeCells(sc, endIdx - sc + 1);
				}
			}
			for (int j = 0; j < offsets.length; ++j) {
				int o = offsets[j];
				// Rows from gapStart up to restStart form a block that is written just before the row
				// holding restStart's content, with their row attributes.
				if (o == restStart) {
					// Gap rows are written with their row attributes; the row for o follows with
					// cells only.
					for (int w = gapStart; w < restStart; ++w) {
						rr = tempRows.getRow(w, true, false, false);
						copyRange(rr, rd, area.startColumn, area.endColumn, true, h, comments);
						++rd;
					}
				}
				rr = tempRows.getRow(o, true, false, false);
				copyRange(rr, rd, area.startColumn, area.endColumn, false, h, comments);
				++rd;
			}
			for (i = 0; i < h.length; ++i) {
				styleCollection.get(i).setArea(h[i]);
			}
		}
		// Comments whose cells were not copied stay where they were.
		if (comments != null) {
			for (Iterator it = comments.values().iterator(); it.hasNext(); ) {
				grid.worksheet.getComments().add((CellComment) it.next());
			}
		}
	}
	// The line of colour-sort slot k, with the gap mapping rebuildEntries uses for the offsets.
	private int lineOf(int k) {
		if (gapStart < 0) return firstLine + k;
		if (gapStart > firstLine) return k == 0 ? firstLine : restStart + k - 1;
		return restStart + k;
	}
	/**
	 * A negative style index falls back to style 15; useFont picks the font colour over the fill
	 * colour.
	 */
	private static Color colorFor(StyleTable cs, int i, boolean useFont) {
		return useFont ? fontFor(cs, i < 0 ? 15 : i).getColor() : cs.get(i < 0 ? 15 : i).getFillColor();
	}
	/**
	 * Font lookup goes from the format to its parent, then to the default font of style 15.
	 */
	private static FontInfo fontFor(StyleTable cs, int i) {
		CellFormat xf = cs.get(i);
		FontInfo font = xf.getFont();
		if (font != null) return font;
		CellFormat par = xf.getParent();
		if (par != null) {
			font = par.getFont();
			if (font != null) return font;
		}
		return cs.get(15).getDefaultFont();
	}
	/**
	 * Writes row r's cells in columns sc..ec to sheet row rd. Single-row area items on r that lie
	 * within the span are retargeted to rd in h; wider items are left as they are.
	 */
	private void copyRange(SheetRow r, int rd, int sc, int ec, boolean copyRowAttrs, CellStyle[] h, HashMap comments) {
		if (r == null) return;
		AreaItemCollection styleCollection = grid.worksheet.getAreaItems();
		for (int i = 0; i < styleCollection.size(); ++i) {
			CellStyle rangeAddr = CellStyle.copyOf(styleCollection.get(i).getArea());
			if (rangeAddr.endRow != rangeAddr.startRow) continue;
			if (rangeAddr.startRow != r.getIndex()) continue;
			if (rangeAddr.startColumn < sc || rangeAddr.endColumn > ec) continue;
			rangeAddr.endRow = rd;
			rangeAddr.startRow = rd;
			h[i] = rangeAddr;
		}
		SheetRow targetRow = null;
		// Copying row attributes creates the target row even when r holds no cells.
		if (copyRowAttrs) {
			targetRow = grid.getRows().getRow(rd, false, true, false);
			targetRow.setAttributes(r.getAttributes());
		}
		// An unformatted source row without cells writes nothing further.
		if (!r.isFormatted() && r.getCellCount() == 0) return;
		if (targetRow == null) {
			targetRow = grid.getRows().getRow(rd, false, true, false);
		}
		// A formatted row fills every column in the span, using the row style where r has no cell;
		// otherwise only existing cells are copied.
		if (r.isFormatted()) {
			for (int i = sc; i <= ec; ++i) {
				SheetCell c = targetRow.obtainCell(i);
				SheetCell e = r.getCell(i);
				if (e == null) {
					c.setStyle(r.getStyle());
				}
				else {
					copyCell(e, c, comments);
				}
			}
		}
		else {
			for (int i = sc; i <= ec; ++i) {
				SheetCell e = r.getCell(i);
				if (e != null) copyCell(e, targetRow.obtainCell(i), comments);
			}
		}
	}
	/**
	 * Linear search; the -1 it gives for no match ends the cycle loop in rebuildEntries.
	 */
	private int indexOf(int[] o, int v) {
		for (int i = 0; i < o.length; ++i) if (o[i] == v) return i;
		return -1;
	}
	/**
	 * Copies style and content from src to dst, carrying any detached comment along and shifting
	 * formula references by the move distance.
	 */
	private void copyCell(SheetCell src, SheetCell dst, HashMap comments) {
		// Move the comment attached to the source cell, if any.
		int rowAdjust = src.getRow() - dst.getRow();
		int colAdjust = src.getColumn() - dst.getColumn();
		if (comments != null) {
			// Removing the comment from the map marks it as placed, so the final loop of
			// rebuildEntries restores only comments that were not moved here.
			CellComment obj = (CellComment) comments.remove(SheetCell.key(0, src.getRow(), src.getColumn()));
			if (obj != null) {
				obj.setRow(dst.getRow());
				obj.setColumn(dst.getColumn());
				CommentShape txo = obj.getShape();
				// The shape's upper-left anchor moves by the same row and column delta, clamped at
				// 0; placement is set to 1 during the update and then restored.
				int bt = txo.getPlacement();
				txo.setPlacement(1);
				int r = txo.getUpperLeftRow() - rowAdjust;
				int c = txo.getUpperLeftColumn() - colAdjust;
				if (r < 0) r = 0;
				if (c < 0) c = 0;
				txo.setUpperLeftRow(r);
				txo.setUpperLeftColumn(c);
				txo.setPlacement(bt);
				src.sheet.worksheet.getComments().add(obj);
			}
		}
		dst.setStyle(src.getStyle());
		if (src.hasFormula()) {
			// The formula is retargeted at dst and stored there; references then shift by dst
			// minus src, so a move from row 7 to row 3 shifts them by -4.
			CellFormula lnk = src.getFormula();
			lnk.row = dst.getRow();
			lnk.column = dst.record.column;
			dst.setValue(5, lnk, false);
			int rowDiff = dst.getRow() - src.getRow();
			int colDiff = dst.getColumn() - src.getColumn();
			if (rowDiff != 0 || colDiff != 0) {
				// Array formulas also shift their array data and range; the range moves by rows
				// when rowDiff is nonzero, otherwise by columns.
				if (src.isArrayFormula()) {
					// Shift the references of the cell formula and of the shared formula range.
					byte[] shapeData = dst.getFormulaData();
					FormulaShifter.shift(grid.worksheet, true, 0, rowDiff, 0, 0, 0, colDiff, 0, 0, -1, -1, shapeData);
					ArrayFormula shape = (ArrayFormula) dst.getFormula();
					FormulaShifter.shift(grid.worksheet, true, 0, rowDiff, 0, 0, 0, colDiff, 0, 0, -1, -1, shape.getData());
					boolean s = false;
					CellStyle r = new CellStyle();
					if (rowDiff != 0) {
						boolean[] b = new boolean[]{ s };
						r = AreaShifter.shiftRows(shape.getRange(), 0, dst.getRow() - src.getRow(), b);
						s = b[0];
					}
					else {
						boolean[] b = new boolean[]{ s };
						r = AreaShifter.shiftColumns(shape.getRange(), 0, colDiff, b);
						s = b[0];
					}
					shape.setRange(r);
				}
				else {
					byte[] shapeData = dst.getFormulaData();
					FormulaShifter.shift(grid.worksheet, true, 0, rowDiff, 0, 0, 0, colDiff, 0, 0, -1, -1, shapeData);
				}
			}
		}
		else {
			// A cell without a formula takes over the source record.
			dst.setRecord(src.record, 6, false);
		}
	}
	/**
	 * Removes the cell in column r1 from each stored row between f and l and appends it to al with
	 * its row key and store index. When readCell returns the shared scratch token, it is copied so
	 * entries do not alias each other.
	 */
	private void collectCells(int f, int l, int r1, ArrayList al) {
		ArgumentToken tmpCell = new ArgumentToken();
		IndexCursor cti = grid.getRowStore().iterate(f, l, false);
		int i;
		while ((i = cti.next()) >= 0) {
			RowRecord vtab = grid.getRowStore().get(i);
			int slot = vtab.indexOfColumn(r1);
			if (slot > -1) {
				ArgumentToken tcr = vtab.readCell(slot, tmpCell, 7);
				if (tcr == tmpCell) tcr = new ArgumentToken(tmpCell);
				ArrayUtil.add(al, new MoveEntry(vtab.getRow(), i, tcr));
				vtab.removeCells(slot, 1);
			}
		}
	}
	/**
	 * Lifts the cells currently in column r1 before writing al's cells there, so nothing is
	 * overwritten; the lifted cells are returned for the next step of the cycle.
	 */
	private ArrayList moveCells(int r1, ArrayList al, int sc, int ec, HashMap comments) {
		ArrayList h = new ArrayList();
		collectCells(sc, ec, r1, h);
		MoveEntry e;
		Iterator it;
		it = al.iterator();
		while (it.hasNext()) {
			e = (MoveEntry) it.next();
			moveEntry(e, r1, comments);
		}
		return h;
	}
	/**
	 * The store index is refreshed through relocate from the row key. A transient cell wrapping
	 * the saved token is then copied into a new cell at column r1 of that row.
	 */
	private void moveEntry(MoveEntry e, int r1, HashMap comments) {
		e.row = grid.getRowStore().relocate(e.key, e.row);
		SheetRow row = new SheetRow(grid, grid.getRows(), grid.getRowStore().get(e.row), false);
		copyCell(new SheetCell(row, -1, e.attrs, false), row.createCell(grid.getRows(), r1, -1, false, true), comments);
	}
	/**
	 * key is the record's row number, row its store index, and attrs the lifted cell data.
	 */
	private class MoveEntry {
		int key;
		int row;
		ArgumentToken attrs;
		MoveEntry(int key, int row, ArgumentToken attrs) {
			this.key = key;
			this.row = row;
			this.attrs = attrs;
		}
	}
	/**
	 * Key column whose index matches the slot number; blank values count as absent.
	 */
	private class ValueSource extends SortColumn {
		private final RunReader va;
		ValueSource(RunReader va) {
			this.va = va;
		}
		@Override
		public Object getValue(int index) {
			return va.get(index);
		}
		@Override
		public boolean isPresent(int index) {
			return !va.get(index).isBlank();
		}
		@Override
		public void close() {
			va.close(true);
		}
	}
	/**
	 * Slot 0 is the single first-line value and slot k reads entry k-1 of the rest, matching the
	 * gap layout; only the rest reader is closed.
	 */
	private class HeaderThenValues extends SortColumn {
		private final ValueOperand hdr;
		private final RunReader va;
		HeaderThenValues(ValueOperand hdr, RunReader va) {
			this.hdr = hdr;
			this.va = va;
		}
		@Override
		public Object getValue(int index) {
			if (index == 0) return hdr;
			else return va.get(index - 1);
		}
		@Override
		public boolean isPresent(int index) {
			if (index == 0) return !hdr.isBlank();
			else return !va.get(index - 1).isBlank();
		}
		@Override
		public void close() {
			va.close(true);
		}
	}
	/**
	 * Colour key columns: every slot counts as present, and a negative style index resolves to the
	 * fallback colour given at construction.
	 */
	private abstract class ColorCellSource extends SortColumn {
		protected final StyleTable cellStyles;
		protected final boolean useFont;
		protected final Color fallback;
		ColorCellSource(StyleTable cellStyles, boolean useFont, Color fallback) {
			this.cellStyles = cellStyles;
			this.useFont = useFont;
			this.fallback = fallback;
		}
		protected abstract int resolveRow(int index);
		@Override
		public Object getValue(int index) {
			int styleIdx = resolveRow(index);
			if (styleIdx < 0) return this.fallback;
			else return useFont ? fontFor(cellStyles, styleIdx).getColor() : cellStyles.get(styleIdx).getFillColor();
		}
		@Override
		public boolean isPresent(int index) {
			return true;
		}
	}
	/**
	 * Colours from column styles alone, for a key row with no stored record; the fallback is style
	 * 15's colour.
	 */
	private class OffsetRowSource extends ColorCellSource {
		protected final StyleResolver columnStyles;
		protected final int offset;
		OffsetRowSource(StyleTable cellStyles, boolean useFont, StyleResolver columnStyles, int offset) {
			super(cellStyles, useFont, colorFor(cellStyles, 15, useFont));
			this.columnStyles = columnStyles;
			this.offset = offset;
		}
		@Override
		protected int resolveRow(int index) {
			return this.columnStyles.resolve(lineOf(index));
		}
	}
	/**
	 * Colours along a stored key row: the cell's own style first, then the column style when the
	 * row has no row style; otherwise -1 selects the row style's colour as fallback.
	 */
	private class TableRowSource extends ColorCellSource {
		private final StyleResolver columnStyles;
		private final int offset;
		private final RowRecord rowRecord;
		private final boolean hasRowStyle;
		TableRowSource(StyleTable cellStyles, boolean useFont, StyleResolver columnStyles, int offset, RowRecord rowRecord) {
			super(cellStyles, useFont, colorFor(cellStyles, SheetRow.getRowStyleIndex(rowRecord), useFont));
			this.columnStyles = columnStyles;
			this.offset = offset;
			this.rowRecord = rowRecord;
			this.hasRowStyle = SheetRow.getRowStyleIndex(rowRecord) > -1;
		}
		@Override
		protected int resolveRow(int index) {
			int cellPosIdx = rowRecord.indexOfColumn(lineOf(index));
			if (cellPosIdx > -1) {
				int styleIdx = rowRecord.getStyleIndex(cellPosIdx);
				if (styleIdx > -1) return styleIdx;
			}
			if (!hasRowStyle) {
				return this.columnStyles.resolve(lineOf(index));
			}
			return -1;
		}
	}
	/**
	 * Colours down the key column: a missing row record gives -1 and the column style's colour;
	 * otherwise the cell style is used, falling back to the row's style index.
	 */
	private class FormulaRowSource extends ColorCellSource {
		private final SheetModel grid;
		private final int column;
		private final int rowOffset;
		FormulaRowSource(SheetModel grid, boolean useFont, int column, int columnStyle, int rowOffset) {
			super(grid.getDocument().getStyleTable(), useFont, colorFor(grid.getDocument().getStyleTable(), columnStyle, useFont));
			this.grid = grid;
			this.column = column;
			this.rowOffset = rowOffset;
		}
		@Override
		protected int resolveRow(int index) {
			RowRecord rowRecord = grid.getRows().records.get(lineOf(index));
			if (rowRecord == null) return -1;
			int cellPosIdx = rowRecord.indexOfColumn(column);
			if (cellPosIdx > -1) {
				int styleIdx = rowRecord.getStyleIndex(cellPosIdx);
				if (styleIdx > -1) return styleIdx;
			}
			return SheetRow.getRowStyleIndex(rowRecord);
		}
	}
}
