/*
 * Builds an index over a cell range so that a criteria on numbers, text, booleans, errors or
 * blanks can be answered for any window of the range as a cursor of TRUE and FALSE values.
 * FilterBuilder.build reads the RunReader once and evaluates one value as the source value. Cells
 * holding the source value are stored as start/end runs. Every other cell position is filed under
 * its key in sorted int, double and uppercased string tables, or in per-kind slot lists. A range
 * too tall for a row * column int position is cut into blocks of at most Integer.MAX_VALUE /
 * columns rows, giving a CompositeRange of SingleRange children (rows all holding the source
 * value) and IndexedRange children; each IndexedRange takes over the builder's tables when
 * constructed, so the builder resets its counts before filling the next block.
 */
package com.aspose.gridweb;

import com.aspose.gridweb.internal.helpers.ArrayUtil;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One instance serves one build call. Its fields are the working tables of the block being scanned
 * and are handed to each IndexedRange, which is why create always makes a new instance.
 */
class FilterBuilder
{
	// Position lists by kind: 0-6 error codes, 7/8 starts and ends of runs holding the source value,
	// 9 blanks, 10 true, 11 false. Slot 0 of each list holds its used length.
	private int[][] groups;

	/**
	 * Value that fills the cells the run reader does not yield, or null when its evaluation
	 * failed. Cells holding it are kept only as runs in groups[7] and groups[8], never in the key
	 * tables.
	 */
	private ValueOperand sourceValue = null;
	/**
	 * True when the source is a number that NumberUtil.equal finds equal to its int cast, such as
	 * 4.0. Integer cells equal to it then go into the runs instead of intKeys.
	 */
	private boolean integral;
	/**
	 * Cells of the current block still to be recorded. New and grown arrays are capped by it; for
	 * example, a new table gets 16 slots when more than 16 cells remain, and min(remaining, 4)
	 * otherwise.
	 */
	private int remaining;
	/**
	 * Used length of intKeys and intValues. Zero makes the next integer key allocate new arrays,
	 * which keeps the arrays already handed to an IndexedRange from being written again.
	 */
	private int count = 0;
	private int stringCount = 0;
	private int doubleCount = 0;
	private int[] doubleValues;
	/**
	 * Sorted uppercased text keys, so text is matched regardless of case. stringValues pairs with
	 * it the same way intValues pairs with intKeys.
	 */
	private String[] stringKeys;
	private int[] stringValues;
	/**
	 * Sorted non-integral keys. A value within NumberUtil.equal of an existing key shares that
	 * key's entry, and doubleValues uses the same position-or-group encoding as intValues.
	 */
	private double[] doubleKeys;
	/**
	 * Position lists for keys seen more than once, each with its used length in slot 0. groupCount
	 * says how many are in use.
	 */
	private int[][] groupLists;
	private int groupCount;
	/**
	 * Sorted distinct integer keys. intValues holds, at the same index, either the one cell
	 * position with that key or -(g + 1) pointing at groupLists[g] once the key repeats.
	 */
	private int[] intKeys;
	private int[] intValues;

	/**
	 * Returns null when evaluating a cell throws EvaluationException, or when cells would need a
	 * source value that could not be evaluated.
	 */
	static RangeNode create(RunReader runs, Context ctx, int width, int height, CellStyle cellStyle, boolean textMatch)
	{
		return new FilterBuilder().build(runs, ctx, width, height, cellStyle, textMatch);
	}

	private RangeNode build(RunReader runs, Context ctx, int width, int height, CellStyle cellStyle, boolean textMatch)
	{
		// A volatile source value that throws becomes null here, with the context state restored.
		sourceValue = evaluateSafely(runs.value(), ctx);
		integral = false;
		boolean isNumericText = false;
		boolean isFloatSource = false;
		boolean localTextMatch = false;

		// Each branch below calls moveNext once before the loop first reads getCurrent.
		runs.reset();

		boolean sourceIsEmpty = false;
		// Without a source value the index can only be built when every cell is yielded. A first
		// cell past row 0, and later any gap that would need the source value, make the method
		// return null.
		if (sourceValue == null)
		{
			if (!runs.moveNext() || runs.getRow() > 0)
			{
				return null;
			}
			sourceIsEmpty = true;
		}
		else
		{
			// With textMatch set, a text source stays text and is only marked as numeric-looking.
			// Without it, text that NameResolver.parseNumber accepts is replaced by the parsed
			// number, so the text "12" is then compared as the number 12.
			if (sourceValue.isText())
			{
				if (textMatch)
				{
					localTextMatch = true;
					if (NameResolver.parseNumber(((TextItem)sourceValue).text(), ctx) != null)
					{
						isNumericText = true;
					}
				}
				else
				{
					NumberArrayItem answerNumber = NameResolver.parseNumber(((TextItem)sourceValue).text(), ctx);
					if (answerNumber == null)
					{
						localTextMatch = true;
					}
					else
					{
						isNumericText = true;
						sourceValue = answerNumber;
					}
				}
			}
			// The numeric source is classed once: integral sources compare cells by int value,
			// others by NumberUtil.equal.
			if (sourceValue.isNumber())
			{
				double number = ((NumberArrayItem)sourceValue).number();
				if (NumberUtil.equal(number, (int)number))
				{
					integral = true;
				}
				else
				{
					isFloatSource = true;
				}
			}
			// No cell was yielded, so every cell holds the source value and one SingleRange covers
			// all rows. The rank is 2 with textMatch or 1 without it for numeric-looking text, and
			// 3 otherwise.
			if (!runs.moveNext())
			{
				if (isNumericText)
				{
					return new SingleRange(sourceValue, runs.getRowCount(), width, height, cellStyle, textMatch ? 2 : 1);
				}
				return new SingleRange(sourceValue, runs.getRowCount(), width, height, cellStyle, 3);
			}
		}

		// A position inside a block is row * step + column, so a block's cell count must stay
		// within int range.
		int step = runs.getColumnCount();

		ArrayList<RangeNode> rangeNodes = null;
		int searchWindow;
		int totalSize;
		boolean singleBlock;

		// One block: positions come straight from runs.getIndex(), so the rows are not split.
		if (runs.isSingle() || runs.isVariable())
		{
			searchWindow = runs.getRowCount();
			totalSize = runs.getCount();
			singleBlock = true;
		}
		else
		{
			// Largest row count whose cells still fit an int position. With 4 columns this is
			// 536870911 rows; a taller range is split into blocks of that size, collected in
			// rangeNodes.
			searchWindow = Integer.MAX_VALUE / step;
			if (searchWindow < runs.getRowCount())
			{
				rangeNodes = new ArrayList<RangeNode>(3);
				singleBlock = false;
			}
			else
			{
				searchWindow = runs.getRowCount();
				singleBlock = true;
			}
			totalSize = searchWindow * step;
		}

		remaining = totalSize;
		count = 0;
		doubleCount = 0;
		stringCount = 0;

		groups = new int[12][];

		// The run lists start small: 16 slots when more than 16 cells remain, else min(remaining +
		// 1, 4). The extra slot is for the used count in slot 0, so 3 cells need at most 4 slots.
		groups[7] = new int[remaining > 16 ? 16 : Math.min(remaining + 1, 4)];
		groups[8] = new int[groups[7].length];

		// In split mode the scan first passes over cells equal to the source value until one
		// differs; only then does it decide where the first block starts.
		boolean scanning = singleBlock == false;
		int rangeStart = 0;
		// groupLimit is the row just past the current block and rangeStart its first row.
		// matchStart is the next block-relative position not yet recorded.
		int groupLimit = searchWindow;
		int matchStart = 0;
		boolean hasTypedMatch = false;

		// Cell evaluation below may change ctx.state. It is saved here and restored in finally,
		// whether the build returns, returns null or throws.
		boolean snapshotFlag = ctx.state.flag;
		int snapshotMark = ctx.state.savedMark;
		int snapshotLimit = ctx.state.savedLimit;

		try
		{
			while (true)
			{
				boolean integralCell = false;
				String matchString = null;
				boolean typedMatch = false;

				// Text is uppercased to form a case-insensitive key. Without textMatch, text that
				// parses as a number is first turned into that number.
				ValueOperand nextItem = runs.getCurrent().evaluate(ctx);
				if (nextItem.isText())
				{
					if (textMatch)
					{
						matchString = ((TextItem)nextItem).text().toUpperCase();
					}
					else
					{
						NumberArrayItem answerNumber = NameResolver.parseNumber(((TextItem)nextItem).text(), ctx);
						if (answerNumber == null)
						{
							matchString = ((TextItem)nextItem).text().toUpperCase();
						}
						else
						{
							// Marks that a text cell was read as a number; hasTypedMatch then
							// lowers the ranks of the nodes built from here on.
							typedMatch = true;
							nextItem = answerNumber;

							if (NumberUtil.equal(answerNumber.number(), (int)answerNumber.number()))
							{
								integralCell = true;
							}
						}
					}
				}
				else if (nextItem.isNumber())
				{
					double number = ((NumberArrayItem)nextItem).number();
					if (NumberUtil.equal(number, (int)number))
					{
						integralCell = true;
					}
				}

				if (singleBlock)
				{
					// cells skipped by the sparse run hold the source value
					int start = runs.getIndex();
					// Example: matchStart 2 and index 6 record the source run [2, 6) and reduce
					// remaining by 4.
					if (start > matchStart)
					{
						// A gap that must hold the source value cannot be indexed when there is
						// none.
						if (sourceIsEmpty) { return null; }
						addRange(matchStart, start);
						remaining = remaining - (start - matchStart);
						matchStart = start;
					}
				}
				else
				{
					// A cell equal to the source value is skipped: it is not recorded and
					// matchStart does not move, so the next gap fill covers it. Integral sources
					// match only integral cells with the same int value, and float sources only
					// non-integral cells within NumberUtil.equal. Text matches, regardless of
					// case, only when the source is text. Booleans, errors and blanks are compared
					// by reference.
					boolean isMatch = false;
					switch (nextItem.kind())
					{
						case 1:
						{
							if (integral)
							{
								isMatch = integralCell && (((NumberArrayItem)sourceValue).integer() == ((NumberArrayItem)nextItem).integer());
							}
							else if (isFloatSource)
							{
								if (integralCell == false)
								{
									isMatch = NumberUtil.equal(((NumberArrayItem)sourceValue).number(),
										((NumberArrayItem)nextItem).number());
								}
							}
							break;
						}
						case 2:
						{
							if (localTextMatch)
							{
								isMatch = ((TextItem)sourceValue).text().toUpperCase().equals(matchString);
							}
							break;
						}
						case 3:
						case 4:
						case 5:
						{
							isMatch = sourceValue == nextItem;
							break;
						}
						default:
							break;
					}
					if (isMatch)
					{
						if (runs.moveNext()) { continue; }
						break;
					}

					// First differing cell, with three cases. If the rows left fit one window,
					// they form the final block, starting at this row. Past a quarter of the
					// window, the leading rows become a SingleRange and a full block starts here.
					// Otherwise the block starts at row 0. Example with a 1000-row window: row 300
					// gives 1200 > 1000 and a SingleRange of 300 rows, while row 200 keeps the
					// block at row 0.
					if (scanning)
					{
						scanning = false;

						remaining = runs.getRowCount() - runs.getRow();
						if (remaining <= searchWindow)
						{
							if (sourceIsEmpty) { return null; }

							rangeStart = runs.getRow();

							ArrayUtil.add(rangeNodes, new SingleRange(sourceValue,
									rangeStart, width, height, cellStyle, rankFor(textMatch, isNumericText)));

							groupLimit = runs.getRowCount();
							// remaining was counted in rows above; from here on it counts cells.
							remaining = remaining * step;
							matchStart = runs.getColumn();
						}
						else if (runs.getRow() << 2 > searchWindow)
						{
							if (sourceIsEmpty) { return null; }
							rangeStart = runs.getRow();

							ArrayUtil.add(rangeNodes, new SingleRange(sourceValue,
									rangeStart, width, height, cellStyle, rankFor(textMatch, isNumericText)));

							groupLimit = rangeStart + searchWindow;
							remaining = totalSize;
							matchStart = runs.getColumn();
						}
						else
						{
							matchStart = runs.getRow() * step + runs.getColumn();
							remaining = totalSize;
						}
						// Cells of the new block before this cell take the source value.
						if (matchStart > 0)
						{
							if (sourceIsEmpty) { return null; }
							addRange(0, matchStart);
							remaining -= matchStart;
						}
					}
					else if (runs.getRow() >= groupLimit)
					{
						// The range from this row to the end fits one window, so the next block is
						// the final one and reaches the last row.
						if (runs.getRowCount() - runs.getRow() <= searchWindow)
						{
							// More than a window of rows lies between the current block's end and
							// the range end. So the current block is cut to its used rows, the
							// rows up to this cell become a SingleRange, and the final block
							// starts at this cell's row.
							if (runs.getRowCount() - groupLimit > searchWindow)
							{
								if (sourceIsEmpty) { return null; }
								// Pads the last used row with the source value so the block ends
								// on a whole row. Example: step 4 and matchStart 10 add [10, 12)
								// and give usedRows = 3.
								int part = matchStart % step;
								if (part > 0) { addRange(matchStart, step - part + matchStart); }

								int usedRows = (step - 1 + matchStart) / step;
								ArrayUtil.add(rangeNodes, new IndexedRange(this, usedRows,
										step, width, height, cellStyle, rankForBlock(textMatch, hasTypedMatch, isNumericText)));

								// Rows between the cut block and this cell's row all hold the
								// source value. Example: rangeStart 0, usedRows 3 and row 10 give
								// a 7-row SingleRange.
								ArrayUtil.add(rangeNodes, new SingleRange(sourceValue,
									runs.getRow() - rangeStart - usedRows, width, height, cellStyle,
									rankFor(textMatch, isNumericText)));

								rangeStart = runs.getRow();
								matchStart = runs.getColumn();
							}
							else
							{
								// Otherwise the current block runs on to groupLimit. Its
								// unrecorded tail takes the source value, and the final block
								// starts right after it.
								if (remaining > 0)
								{
									if (sourceIsEmpty) { return null; }
									addRange(matchStart, matchStart + remaining);
								}

								ArrayUtil.add(rangeNodes, new IndexedRange(this, searchWindow,
										step, width, height, cellStyle, rankForBlock(textMatch, hasTypedMatch, isNumericText)));

								rangeStart = groupLimit;
								// The cell's position is taken relative to the new block's first
								// row.
								matchStart = (runs.getRow() - rangeStart) * step + runs.getColumn();
							}
							groupLimit = runs.getRowCount();
							remaining = (groupLimit - rangeStart) * step;
						}
						else
						{
							// More than a window remains, so another full-size block follows the
							// one closed here.
							if (remaining > 0)
							{
								if (sourceIsEmpty) { return null; }
								addRange(matchStart, matchStart + remaining);
							}

							ArrayUtil.add(rangeNodes, new IndexedRange(this, searchWindow,
									step, width, height, cellStyle, rankForBlock(textMatch, hasTypedMatch, isNumericText)));

							rangeStart = groupLimit;
							groupLimit += searchWindow;

							remaining = totalSize;
							matchStart = (runs.getRow() - rangeStart) * step + runs.getColumn();
						}

						// Fresh tables for the next block. Zeroed counts make the next key of each
						// kind allocate new arrays, so tables shared with the IndexedRange just
						// built are not written again. Slots 0-6 and 9-11 were copied by that
						// constructor and are dropped.
						groups[8] = new int[remaining > 16 ? 16 : Math.min(remaining + 1, 4)];
						groups[7] = new int[groups[8].length];

						count = 0;
						doubleCount = 0;

						stringCount = 0;
						groupCount = 0; groupLists = null;
						for (int g = 0; g < groups.length; g++)
						{
							if (g != 7 && g != 8) { groups[g] = null; }
						}

						// Cells of the new block before this cell take the source value.
						if (matchStart > 0)
						{
							if (sourceIsEmpty) { return null; }
							addRange(0, matchStart); remaining -= matchStart;
						}
					}
					else
					{
						// Cells from the last recorded one up to this cell hold the source
						// value.
						int part = (runs.getRow() - rangeStart) * step + runs.getColumn();
						if (part > matchStart)
						{
							if (sourceIsEmpty) { return null; }
							addRange(matchStart, part);
							remaining -= part - matchStart;
						}
						// matchStart now points at this cell, so it is filed at its own position
						// below.
						matchStart = part;
					}
				}
				if (typedMatch)
				{
					hasTypedMatch = true;
				}
				// The cell is filed by kind. As the casts show, 1 is a number, 2 text, 3 a
				// boolean, 4 an error and 5 a blank, matching slot 9 of groups.
				switch (nextItem.kind())
				{
					case 1:
					{
						double number = ((NumberArrayItem)nextItem).number();
						if (integralCell)
						{
							int key = (int)number;
							// An integral cell equal to an integral source joins the runs instead
							// of the tables. In split mode such cells were already skipped above,
							// so this path is taken for single blocks.
							if (integral && ((NumberArrayItem)sourceValue).integer() == key)
							{
								addRange(matchStart, matchStart + 1);
								break;
							}

							// First integer key of the block. The arrays are sized like the run
							// lists, but without a count slot.
							if (count == 0)
							{
								intKeys = new int[remaining > 16 ? 16 : Math.min(remaining, 4)];
								intValues = new int[intKeys.length];
								intKeys[0] = key; intValues[0] = matchStart;
								count = 1;
								break;
							}

							// Known key: its second occurrence turns the stored position into a
							// group holding both, and later ones are appended. Example: key 7
							// first at 3, then at 9, gives groupLists[g] = [2, 3, 9, ...] with -(g
							// + 1) stored.
							int index = Arrays.binarySearch(intKeys, 0, count, key);
							if (index > -1)
							{
								if (intValues[index] < 0)
								{
									extendGroup(-intValues[index] - 1, matchStart);
								}
								else
								{
									addGroup(intValues[index], matchStart);
									intValues[index] = -groupCount;
								}
							}
							else
							{
								// New key: it is inserted at its sorted place. When the arrays are
								// full they grow by up to their own length, capped by remaining.
								index = -index - 1;
								if (count == intKeys.length)
								{
									int[] dest = new int[count + Math.min(count, remaining)];
									int[] values = new int[dest.length];
									if (index > 0)
									{
										System.arraycopy(intKeys, 0, dest, 0, index);
										System.arraycopy(intValues, 0, values, 0, index);
									}
									if (index < count)
									{
										System.arraycopy(intKeys, index, dest, index + 1, count - index);
										System.arraycopy(intValues, index, values, index + 1, count - index);
									}
									intKeys = dest;
									intValues = values;
								}
								else if (index < count)
								{
									System.arraycopy(intKeys, index, intKeys, index + 1, count - index);
									System.arraycopy(intValues, index, intValues, index + 1, count - index);
								}
								intKeys[index] = key;
								intValues[index] = matchStart;
								count++;
							}
						}
						else if (isFloatSource && NumberUtil.equal(((NumberArrayItem)sourceValue).number(), number))
						{
							addRange(matchStart, matchStart + 1);
						}
						else
						{
							if (doubleCount == 0)
							{
								doubleKeys = new double[remaining > 16 ? 16 : Math.min(remaining, 4)];
								doubleValues = new int[doubleKeys.length];
								doubleKeys[0] = number; doubleValues[0] = matchStart;
								doubleCount = 1;
							}
							else
							{
								// An exact search misses near-equal doubles, so both neighbours of
								// the insertion point are checked with NumberUtil.equal. A hit
								// reuses that key and goes on to the group update below.
								int index = Arrays.binarySearch(doubleKeys, 0, doubleCount, number);
								if (index < 0)
								{
									index = -index - 1;
									boolean applyKey = true;

									if (index < doubleCount && NumberUtil.equal(doubleKeys[index], number))
									{
										applyKey = false;
									}
									else if (index > 0 && NumberUtil.equal(doubleKeys[index - 1], number))
									{
										--index; applyKey = false;
									}

									if (applyKey)
									{
										if (doubleCount == doubleKeys.length)
										{
											double[] dest = new double[doubleCount + Math.min(doubleCount, remaining)];
											int[] values = new int[dest.length];
											if (index > 0)
											{
												System.arraycopy(doubleKeys, 0, dest, 0, index);
												System.arraycopy(doubleValues, 0, values, 0, index);
											}
											if (index < doubleCount)
											{
												System.arraycopy(doubleKeys, index, dest, index + 1, doubleCount - index);
												System.arraycopy(doubleValues, index, values, index + 1, doubleCount - index);
											}
											doubleKeys = dest;
											doubleValues = values;
										}
										else if (index < doubleCount)
										{
											System.arraycopy(doubleKeys, index, doubleKeys, index + 1,
												doubleCount - index);
											System.arraycopy(doubleValues, index, doubleValues, index + 1,
												doubleCount - index);
										}
										doubleKeys[index] = number; doubleValues[index] = matchStart;
										doubleCount++;
										// Leaves the kind switch after inserting a new key; found
										// keys instead reach the group update.
										break;
									}
								}
								if (doubleValues[index] < 0)
								{
									extendGroup(-doubleValues[index] - 1, matchStart);
								}
								else
								{
									addGroup(doubleValues[index], matchStart);
									doubleValues[index] = -groupCount;
								}
							}
						}
						break;
					}
					case 2:
					{
						// Text equal to a text source, regardless of case, joins the runs. Other
						// text is filed like integers, with the same insert and group steps on
						// stringKeys.
						if (localTextMatch && ((TextItem)sourceValue).text().toUpperCase().equals(matchString))
						{
							addRange(matchStart, matchStart + 1);
						}
						else if (stringCount == 0)
						{
							stringKeys = new String[remaining > 16 ? 16 : Math.min(remaining, 4)];
							stringValues = new int[stringKeys.length];
							stringKeys[0] = matchString; stringValues[0] = matchStart;
							stringCount = 1;
						}
						else
						{
							int index = Arrays.binarySearch(stringKeys, 0, stringCount, matchString);
							if (index > -1)
							{
								if (stringValues[index] < 0)
								{
									extendGroup(-stringValues[index] - 1, matchStart);
								}
								else
								{
									addGroup(stringValues[index], matchStart);
									stringValues[index] = -groupCount;
								}
							}
							else
							{
								index = -index - 1;
								if (stringCount == stringKeys.length)
								{
									String[] dest = new String[stringCount + Math.min(stringCount, remaining)];
									int[] values = new int[dest.length];
									if (index > 0)
									{
										System.arraycopy(stringKeys, 0, dest, 0, index);
										System.arraycopy(stringValues, 0, values, 0, index);
									}
									if (index < stringCount)
									{
										System.arraycopy(stringKeys, index, dest, index + 1, stringCount - index);
										System.arraycopy(stringValues, index, values, index + 1, stringCount - index);
									}
									stringKeys = dest;
									stringValues = values;
								}
								else if (index < stringCount)
								{
									System.arraycopy(stringKeys, index, stringKeys, index + 1,
										stringCount - index);
									System.arraycopy(stringValues, index, stringValues, index + 1,
										stringCount - index);
								}
								stringKeys[index] = matchString;
								stringValues[index] = matchStart;
								stringCount++;
							}
						}
						break;
					}
					case 3:
					{
						if (sourceValue == nextItem)
						{
							addRange(matchStart, matchStart + 1);
						}
						else
						{
							// A boolean that differs from the source goes to slot 10 when true and
							// slot 11 when false.
							addValue(matchStart, ((BoolArrayItem)nextItem).flag() ? 10 : 11);
						}
						break;
					}
					case 4:
					{
						if (sourceValue == nextItem)
						{
							addRange(matchStart, matchStart + 1);
						}
						else
						{
							// An error that differs from the source goes to the slot given by its
							// code.
							addValue(matchStart, ((ErrorArrayItem)nextItem).code());
						}
						break;
					}
					case 5:
					{
						if (sourceValue == nextItem)
						{
							addRange(matchStart, matchStart + 1);
						}
						else
						{
							// A blank that differs from the source goes to slot 9.
							addValue(matchStart, 9);
						}
						break;
					}
					default:
						break;
				}
				// Each cell takes one position, so the next cell is filed one further on.
				++matchStart; --remaining;
				if (runs.moveNext()) { continue; }
				break;
			}

			// The unrecorded tail of the single block takes the source value.
			if (singleBlock)
			{
				if (remaining > 0)
				{
					if (sourceIsEmpty) { return null; }
					addRange(matchStart, matchStart + remaining);
				}
				// One run from 0 to totalSize means every cell holds the source value. The tables
				// are then dropped in favour of a SingleRange.
				if (groups[8][0] == 1 && groups[8][1] == totalSize && groups[7][1] == 0)
				{
					return new SingleRange(sourceValue, runs.getRowCount(), width, height, cellStyle, rankFor(textMatch, hasTypedMatch));
				}
				return new IndexedRange(this, searchWindow, step, width, height, cellStyle, rankForBlock(textMatch, hasTypedMatch, isNumericText));
			}

			// In split mode no cell ever differed from the source value.
			if (scanning)
			{
				return new SingleRange(sourceValue, runs.getRowCount(), width, height, cellStyle, rankFor(textMatch, hasTypedMatch));
			}
			// The final block stopped before the last row. It is cut to the rows it used, and the
			// remaining rows become a SingleRange.
			if (groupLimit < runs.getRowCount())
			{
				if (sourceIsEmpty) { return null; }
				int part = matchStart % step;

				if (part > 0) { addRange(matchStart, step - part + matchStart); }

				int usedRows = (step - 1 + matchStart) / step;

				ArrayUtil.add(rangeNodes, new IndexedRange(this, usedRows,
						step, width, height, cellStyle, rankForBlock(textMatch, hasTypedMatch, isNumericText)));

				ArrayUtil.add(rangeNodes, new SingleRange(sourceValue, runs.getRowCount() - rangeStart - usedRows,
					width, height, cellStyle, rankFor(textMatch, hasTypedMatch)));
			}
			else
			{
				// Otherwise the final block reaches groupLimit, and its tail takes the source
				// value.
				if (remaining > 0)
				{
					if (sourceIsEmpty) { return null; }
					addRange(matchStart, matchStart + remaining);
				}
				ArrayUtil.add(rangeNodes, new IndexedRange(this, groupLimit - rangeStart, step, width, height, cellStyle,
					rankForBlock(textMatch, hasTypedMatch, isNumericText)));
			}
			RangeNode[] nodeArray = new RangeNode[rangeNodes.size()];
			// The composite takes the lowest child rank. 3 is the highest rank rankFor and
			// rankForBlock return, so it serves as the start.
			int rank = 3;
			for (int j = 0; j < nodeArray.length; j++)
			{
				nodeArray[j] = rangeNodes.get(j);
				if (nodeArray[j].rank < rank)
				{
					rank = nodeArray[j].rank;
				}
			}

			return new CompositeRange(nodeArray, runs.getRowCount(), width, height, cellStyle, rank);
		}
		catch (EvaluationException unused)
		{
			return null;
		}
		finally
		{
			ctx.state.flag = snapshotFlag;
			ctx.state.restore(snapshotMark, snapshotLimit);
		}
	}

	/**
	 * Starts a group for a key seen a second time. It holds the earlier and current positions,
	 * with the used length 2 in slot 0. The outer array starts with min(16, max(2, remaining / 4))
	 * lists and grows by up to its own size. Callers store -groupCount after the increment, so
	 * group g is encoded as -(g + 1).
	 */
	private void addGroup(int earlier, int current)
	{
		if (groupCount == 0)
		{
			groupLists = new int[Math.min(16, Math.max(2, remaining >> 2))][];
		}
		else if (groupCount == groupLists.length)
		{
			int[][] dest = new int[groupCount + Math.min(groupCount, Math.max(2, remaining >> 2))][];
			System.arraycopy(groupLists, 0, dest, 0, groupCount);
			groupLists = dest;
		}

		// A new list has at most 4 slots, fewer when few cells remain.
		int[] array = new int[Math.min(remaining + 2, 4)];
		array[0] = 2; array[1] = earlier;
		array[2] = current; groupLists[groupCount++] = array;
	}

	/**
	 * Appends a position to group index. When the list is full it grows by up to its own length,
	 * and the new count equals the old length. Example: a full 4-slot list with count 3 becomes an
	 * 8-slot list with count 4 when at least 3 cells remain.
	 */
	private void extendGroup(int index, int pos)
	{
		int[] currentPositions = groupLists[index];
		if (currentPositions[0] + 1 < currentPositions.length)
		{
			currentPositions[0]++;
			currentPositions[currentPositions[0]] = pos;
		}
		else
		{
			int[] dest = new int[currentPositions.length + Math.min(remaining + 1, currentPositions.length)];
			System.arraycopy(currentPositions, 1, dest, 1, currentPositions.length - 1);
			dest[0] = currentPositions.length;
			dest[currentPositions.length] = pos; groupLists[index] = dest;
		}
	}

	/**
	 * Returns 2 or 1 when coerced is set, depending on textMatch, and 3 otherwise. Callers pass
	 * whether numeric-looking text or text read as a number was involved.
	 */
	private int rankFor(boolean textMatch, boolean coerced)
	{
		if (coerced)
		{
			return textMatch ? 2 : 1;
		}
		return 3;
	}

	/**
	 * Rank of an indexed block: 2 whenever textMatch is set, and 1 when text was read as a number
	 * or a numeric-text source fills some of the block's cells; otherwise 3. It reads
	 * groups[8][0], and Java evaluates constructor arguments first, so this runs before the
	 * IndexedRange constructor trims or clears that list.
	 */
	private int rankForBlock(boolean textMatch, boolean coerced, boolean isNumericText)
	{
		if (textMatch)
		{
			return 2;
		}
		if (coerced || (isNumericText && groups[8][0] > 0))
		{
			return 1;
		}
		return 3;
	}

	/**
	 * Appends the cell span [start, end) to the source-value runs, joining it to the last run
	 * when the two touch. Example: (0, 3) then (3, 5) leave the single run [0, 5). Only
	 * groups[8][0] tracks the count here; groups[7][0] is set when an IndexedRange takes the
	 * lists.
	 */
	private void addRange(int start, int end)
	{
		int[] item = groups[8];
		int itemCount = item[0];
		if (itemCount == 0)
		{
			item[0] = 1; item[1] = end; groups[7][1] = start;
		}
		else if (item[itemCount] == start)
		{
			item[itemCount] = end;
		}
		else
		{
			itemCount++;
			// When the list is full, starts and ends grow together by up to their current length,
			// so they stay aligned by index.
			if (itemCount >= item.length)
			{
				int[] dest = new int[item.length + Math.min(remaining + 1, item.length)];
				System.arraycopy(item, 1, dest, 1, itemCount - 1);
				groups[8] = dest; dest[0] = itemCount;

				dest[itemCount] = end;
				int[] array = new int[dest.length];
				System.arraycopy(groups[7], 1, array, 1, itemCount - 1);
				groups[7] = array; array[itemCount] = start;
			}
			else
			{
				item[0]++; item[itemCount] = end; groups[7][itemCount] = start;
			}
		}
	}

	/**
	 * Appends a position to the slot list for typeIndex, creating it with at most 4 slots on first
	 * use. Slot 0 holds the count. Positions arrive in scan order, so the lists stay ascending, as
	 * mergeSorted and the cursors need.
	 */
	private void addValue(int position, int typeIndex)
	{
		int[] array = groups[typeIndex];
		if (array == null)
		{
			array = new int[Math.min(remaining + 1, 4)];
			groups[typeIndex] = array; array[0] = 1; array[1] = position; return;
		}
		// last is the slot for the new position. When it equals the length, the array is full and
		// is regrown before the write.
		int last = array[0] + 1;
		if (last == array.length)
		{
			int[] dest = new int[array.length + Math.min(remaining + 1, array.length)];
			System.arraycopy(array, 1, dest, 1, last - 1);
			array = dest; array[0] = last; groups[typeIndex] = array;
		}
		else
		{
			array[0]++;
		}

		array[last] = position;
	}

	/**
	 * A non-volatile value is evaluated directly, and an EvaluationException from it is not caught
	 * here. A volatile one is evaluated with ctx.state saved and restored, and a failure yields
	 * null, which build handles through its no-source-value path.
	 */
	private static ValueOperand evaluateSafely(ValueOperand sourceValue, Context ctx)
	{
		if (!sourceValue.isVolatile(ctx, false))
		{
			return sourceValue.evaluate(ctx);
		}

		boolean snapshotFlag = ctx.state.flag;
		int snapshotMark = ctx.state.savedMark;
		int snapshotLimit = ctx.state.savedLimit;

		try
		{
			return sourceValue.evaluate(ctx);
		}
		catch (EvaluationException unused)
		{
			return null;
		}
		finally
		{
			ctx.state.flag = snapshotFlag;
			ctx.state.restore(snapshotMark, snapshotLimit);
		}
	}

	/**
	 * Chains blocks in row order. getCount returns the total passed in, which build sets to the
	 * range's row count.
	 */
	private class CompositeRange extends RangeNode
	{
		private final int count;
		private final RangeNode[] children;

		CompositeRange(RangeNode[] items, int total, int width, int height,
			CellStyle cellStyle, int rank)
		{
			super(width, height, cellStyle, rank);
			count = total;
			children = items;
		}

		@Override
		int getCount()
		{
			return count;
		}

		@Override
		RunReader select(Criteria criteria, Context ctx, int offset, int end, int width, int step)
		{
			int cursor = 0;
			int index = 0;
			RunReader[] list = null;

			for (int j = 0; j < children.length; j++)
			{
				RangeNode item = children[j];
				if (index < 1)
				{
					int nextCursor = cursor + item.getCount();
					if (offset < nextCursor)
					{
						if (offset + width <= nextCursor)
						{
							return item.select(criteria, ctx, offset - cursor, end, width, step);
						}

						list = new RunReader[children.length - j];
						list[0] = item.select(criteria, ctx, offset - cursor, end, nextCursor - offset, step);

						width -= nextCursor - offset; index = 1;
					}

					cursor = nextCursor;
				}
				else if (width <= item.getCount())
				{
					// The list was sized for every later child and is cut to the parts actually
					// used.
					if (list.length > index + 1)
					{
						RunReader[] results = new RunReader[index + 1];
						System.arraycopy(list, 0, results, 0, index);
						list = results;
					}

					list[index] = item.select(criteria, ctx, 0, end, width, step);
					return new CompositeCursor(list, BoolArrayItem.FALSE, 15);
				}
				else
				{
					list[index++] = item.select(criteria, ctx, 0, end, item.getCount(), step);
					width = width - item.getCount();
				}
			}

			return new CompositeCursor(list, BoolArrayItem.FALSE, 15);
		}
	}

	/**
	 * Block whose every cell holds one value. Any criteria gives all TRUE or all FALSE, decided by
	 * criteria.covers on that value.
	 */
	private class SingleRange extends RangeNode
	{
		private final int count;
		private final ValueOperand node;

		SingleRange(ValueOperand sourceValue, int total, int width, int height, CellStyle cellStyle, int rank)
		{
			super(width, height, cellStyle, rank);
			node = sourceValue;
			count = total;
		}

		@Override
		int getCount()
		{
			return count;
		}

		@Override
		RunReader select(Criteria criteria, Context ctx, int offset, int end, int width, int step)
		{
			return new ConstantCursor((criteria.covers(node)) ? BoolArrayItem.TRUE : BoolArrayItem.FALSE,
				15, width, step);
		}
	}

	private class IndexedRange extends RangeNode
	{
		/**
		 * Rows in the block. depth is the columns per row, so position p lies at row p / depth and
		 * column p % depth.
		 */
		final int count;

		final int depth;
		final ValueOperand sourceValue;

		final boolean integralKey;

		private final int[][] groups;

		private final int[] intKeys;
		private final int[] intValues;
		private final double[] doubleKeys;
		private final int[] doubleValues;
		private final String[] stringKeys;
		private final int[] stringValues;
		private final int[][] groupLists;

		/**
		 * Takes over the builder's tables. Arrays with spare room are copied to their used size
		 * and the builder's references cleared; exactly full arrays are shared as they are. build
		 * zeroes the builder's counts after each block, so shared arrays are not written
		 * afterwards.
		 */
		IndexedRange(FilterBuilder owner, int total, int step, int width, int height,
			CellStyle cellStyle, int rank)
		{
			super(width, height, cellStyle, rank);
			count = total;
			depth = step;
			if (owner.count < 1)
			{
				intValues = intKeys = null;
			}
			else if (owner.count < owner.intKeys.length)
			{
				intKeys = new int[owner.count];
				System.arraycopy(owner.intKeys, 0, intKeys, 0, intKeys.length);
				owner.intKeys = null;
				intValues = new int[intKeys.length];
				System.arraycopy(owner.intValues, 0, intValues, 0, intValues.length);
				owner.intValues = null; owner.count = 0;
			}
			else
			{
				intKeys = owner.intKeys;
				intValues = owner.intValues;
			}

			if (owner.doubleCount < 1)
			{
				doubleValues = null; doubleKeys = null;
			}
			else if (owner.doubleCount < owner.doubleKeys.length)
			{
				doubleKeys = new double[owner.doubleCount];
				System.arraycopy(owner.doubleKeys, 0, doubleKeys, 0, doubleKeys.length);
				owner.doubleKeys = null;

				doubleValues = new int[doubleKeys.length];
				System.arraycopy(owner.doubleValues, 0, doubleValues, 0, doubleValues.length);
				owner.doubleValues = null; owner.doubleCount = 0;
			}
			else
			{
				doubleKeys = owner.doubleKeys;
				doubleValues = owner.doubleValues;
			}

			if (owner.stringCount < 1)
			{
				stringValues = null; stringKeys = null;
			}
			else if (owner.stringCount < owner.stringKeys.length)
			{
				stringKeys = new String[owner.stringCount];
				System.arraycopy(owner.stringKeys, 0, stringKeys, 0, stringKeys.length);
				owner.stringKeys = null;

				stringValues = new int[stringKeys.length];
				System.arraycopy(owner.stringValues, 0, stringValues, 0, stringValues.length);
				owner.stringValues = null; owner.stringCount = 0;
			}
			else
			{
				stringKeys = owner.stringKeys;
				stringValues = owner.stringValues;
			}

			// Without any source-value run, both run lists are dropped and sourceValue is null, so
			// select never adds runs for this block.
			int[] array = owner.groups[8];
			if (array[0] > 0)
			{
				// addRange keeps the count only in groups[8][0]. Copying it to groups[7][0] lets
				// the loop below trim both lists.
				owner.groups[7][0] = array[0];
				sourceValue = owner.sourceValue;
			}
			else
			{
				owner.groups[8] = null;
				owner.groups[7] = null;
				sourceValue = null;
			}

			// Each non-null list is copied without its count slot. From here on, groups[j] holds
			// only positions, and groups[7] and groups[8] the run starts and ends. resultGroups
			// stays null when no list exists.
			int[][] resultGroups = null;
			for (int j = 0; j < owner.groups.length; j++)
				if (owner.groups[j] != null)
				{
					if (resultGroups == null)
					{
						resultGroups = new int[owner.groups.length][];
					}

					array = owner.groups[j];

					int[] resultGroup = new int[array[0]];
					resultGroups[j] = resultGroup;
					System.arraycopy(array, 1, resultGroup, 0, resultGroup.length);
				}

			groups = resultGroups;
			// Group lists are trimmed the same way. When the builder's outer array is exactly full
			// it is reused, and its entries are replaced in place.
			if (owner.groupCount > 0)
			{
				if (owner.groupLists.length == owner.groupCount)
				{
					groupLists = owner.groupLists;
				}
				else
				{
					groupLists = new int[owner.groupCount][];
				}
				for (int index = groupLists.length - 1; index > -1; index--)
				{
					array = owner.groupLists[index];

					int[] resultGroup = new int[array[0]];
					System.arraycopy(array, 1, resultGroup, 0, resultGroup.length);
					groupLists[index] = resultGroup;
				}
			}
			else
			{
				groupLists = null;
			}
			// Lets the equality case decide whether an integer criteria value can equal the
			// source.
			integralKey = owner.integral;
		}

		@Override
		int getCount()
		{
			return count;
		}

		@Override
		RunReader select(Criteria criteria, Context ctx, int offset, int end, int width, int step)
		{
			// Value lists hold only cells that differ from the source. Source-value cells are
			// added through the run lists (selectSpan, selectAll) when the criteria accepts
			// sourceValue.
			switch (criteria.type())
			{
				// Numeric criteria. Operator 9 gathers keys below the value, 10 keys up to and
				// including it, 11 equal keys, 12 keys from the value up, 13 keys above it, and 14
				// marks equal keys FALSE.
				case 1:
				{
					NumberCriteria numberCriteria = (NumberCriteria)criteria;
					int[] position = null;

					double criteriaNumber = numberCriteria.value();
					switch (criteria.operator().type())
					{
						// Doubles: the insertion point counts the keys below the value, and a
						// near-equal key just below is left out by stepping back. Integers are
						// searched at the floor of the value.
						case 9:
						{
							if (doubleKeys != null)
							{
								int index = Arrays.binarySearch(doubleKeys, criteriaNumber);
								if (index < 0)
								{
									index = -index - 1;
									if (index > 0 && NumberUtil.equal(criteriaNumber, doubleKeys[index - 1]))
									{
										--index;
									}
								}

								position = prefixTo(doubleValues, index);
							}
							if (intKeys != null)
							{
								int index = Arrays.binarySearch(intKeys, (int)Math.floor(criteriaNumber));
								if (index < 0)
								{
									index = -index - 1;
								}
								else if (!NumberUtil.equal(criteriaNumber, (int)criteriaNumber))
								{
									// A fractional value lies above its floor int key, so that
									// key is kept. Example: 3.5 finds key 3 and includes it.
									index++;
								}

								if (position != null)
								{
									// Int and double positions come from separate tables, so their
									// union is re-sorted.
									int[] secondPosition = prefixTo(intValues, index);
									if (secondPosition != null)
									{
										int[] array = new int[position.length + secondPosition.length];
										System.arraycopy(position, 0, array, 0, position.length);
										System.arraycopy(secondPosition, 0, array, position.length, secondPosition.length);
										position = array;
										Arrays.sort(position);
									}
								}
								else
								{
									position = prefixTo(intValues, index);
								}
							}
							break;
						}
						// Inclusive form: an exact or near-equal double key is kept by moving one
						// past it, and integer keys up to the floor are kept. Example: 3.5 over
						// integer keys [1, 2, 3, 4] keeps 1, 2 and 3.
						case 10:
						{
							if (doubleKeys != null)
							{
								int index = Arrays.binarySearch(doubleKeys, criteriaNumber);
								if (index < 0)
								{
									index = -index - 1;
									if (index < doubleKeys.length && NumberUtil.equal(criteriaNumber, doubleKeys[index]))
									{
										++index;
									}
								}
								else
								{
									++index;
								}

								position = prefixTo(doubleValues, index);
							}
							if (intKeys != null)
							{
								int index = Arrays.binarySearch(intKeys, (int)Math.floor(criteriaNumber));
								if (position != null)
								{
									int[] secondPosition = prefixTo(intValues, index < 0 ? -index - 1 : index + 1);
									if (secondPosition != null)
									{
										int[] array = new int[position.length + secondPosition.length];
										System.arraycopy(position, 0, array, 0, position.length);
										System.arraycopy(secondPosition, 0, array, position.length, secondPosition.length);
										position = array;
										Arrays.sort(position);
									}
								}
								else
								{
									position = prefixTo(intValues, index < 0 ? -index - 1 : index + 1);
								}
							}
							break;
						}
						// Equality is answered from one table. When the value equals the source,
						// the runs alone answer it, and a value found nowhere gives all FALSE.
						case 11:
						{
							if (NumberUtil.equal(criteriaNumber, (int)criteriaNumber))
							{
								int key = (int)criteriaNumber;
								// Integral source cells are only in the runs, so those runs are
								// the whole answer.
								if (integralKey && sourceValue != null && ((NumberArrayItem)sourceValue).integer() == key)
								{
									return selectAll(offset, end, width,
										step, true);
								}
								if (intKeys != null)
								{
									position = lookupInt(key);
									if (position != null)
									{
										return selectList(offset, end, width,
											step, position, true);
									}
								}
							}
							else if (integralKey || sourceValue == null || !sourceValue.isNumber() ||
								!criteria.accepts(sourceValue))
							{
								if (doubleKeys != null)
								{
									position = lookupDouble(criteriaNumber);
									if (position != null)
									{
										return selectList(offset, end, width, step, position, true);
									}
								}
							}
							else
							{
								return selectAll(offset, end, width,
									step, true);
							}

							return new ConstantCursor(BoolArrayItem.FALSE, 15, width, step);
						}
						// Keys from the value up. A near-equal double key just below is kept by
						// stepping back, and for integers a fractional value skips its floor key.
						// Example: 3.5 over [1, 2, 3, 4] keeps only 4.
						case 12:
						{
							if (doubleKeys != null)
							{
								int index = Arrays.binarySearch(doubleKeys, criteriaNumber);
								if (index < 0)
								{
									index = -index - 1;
									if (index > 0 && NumberUtil.equal(criteriaNumber, doubleKeys[index - 1]))
									{
										--index;
									}
								}

								position = suffixFrom(doubleValues, index);
							}
							if (intKeys != null)
							{
								int index = Arrays.binarySearch(intKeys, (int)Math.floor(criteriaNumber));
								if (index < 0)
								{
									index = -index - 1;
								}
								else if (!NumberUtil.equal(criteriaNumber, (int)criteriaNumber))
								{
									index++;
								}

								if (position != null)
								{
									int[] secondPosition = suffixFrom(intValues, index);
									if (secondPosition != null)
									{
										int[] array = new int[position.length + secondPosition.length];
										System.arraycopy(position, 0, array, 0, position.length);
										System.arraycopy(secondPosition, 0, array, position.length, secondPosition.length);
										position = array;
										Arrays.sort(position);
									}
								}
								else
								{
									position = suffixFrom(intValues, index);
								}
							}
							break;
						}
						// Keys strictly above the value: exact and near-equal keys are skipped by
						// moving one past them. With the insertion point past the last double key,
						// no double positions are taken.
						case 13:
						{
							if (doubleKeys != null)
							{
								int index = Arrays.binarySearch(doubleKeys, criteriaNumber);
								if (index < 0)
								{
									index = -index - 1;
									if (index < doubleKeys.length)
									{
										if (NumberUtil.equal(criteriaNumber, doubleKeys[index]))
										{
											++index;
										}

										position = suffixFrom(doubleValues, index);
									}
								}
								else
								{
									position = suffixFrom(doubleValues, index + 1);
								}
							}
							if (intKeys != null)
							{
								int index = Arrays.binarySearch(intKeys, (int)Math.floor(criteriaNumber));
								if (position != null)
								{
									int[] secondPosition = suffixFrom(intValues, index < 0 ? -index - 1 : index + 1);
									if (secondPosition != null)
									{
										int[] array = new int[position.length + secondPosition.length];
										System.arraycopy(position, 0, array, 0, position.length);
										System.arraycopy(secondPosition, 0, array, position.length, secondPosition.length);
										position = array;
										Arrays.sort(position);
									}
								}
								else
								{
									position = suffixFrom(intValues, index < 0 ? -index - 1 : index + 1);
								}
							}
							break;
						}
						// Cells equal to the value become FALSE on a TRUE background. When the
						// criteria rejects a numeric source, its runs are added to the FALSE cells
						// as well.
						case 14:
						{
							if (NumberUtil.equal(criteriaNumber, (int)criteriaNumber))
							{
								if (intKeys != null)
								{
									position = lookupInt((int)criteriaNumber);
								}
							}
							else if (doubleKeys != null)
							{
								position = lookupDouble(criteriaNumber);
							}
							if (sourceValue != null && sourceValue.isNumber() && !criteria.accepts(sourceValue))
							{
								if (position != null)
								{
									return selectSpan(position, offset, end, width, step, false);
								}
								return selectAll(offset, end, width, step, false);
							}
							if (position != null)
							{
								return selectList(offset, end, width, step, position, false);
							}
							return new ConstantCursor(BoolArrayItem.TRUE, 15, width, step);
						}
						// Any other operator tests every key with numberCriteria.matches and
						// gathers the positions of those that pass.
						default:
						{
							IntList list = new IntList(8);
							if (intKeys != null)
							{
								for (int index = 0; index < intKeys.length; index++)
								{
									if (numberCriteria.matches(intKeys[index]))
									{
										if (intValues[index] < 0)
										{
											list.addAll(groupLists[-intValues[index] - 1]);
										}
										else
										{
											list.add(intValues[index]);
										}
									}
								}
							}
							if (doubleKeys != null)
							{
								for (int index = 0; index < doubleKeys.length; index++)
								{
									if (numberCriteria.matches(doubleKeys[index]))
									{
										if (doubleValues[index] < 0)
										{
											list.addAll(groupLists[-doubleValues[index] - 1]);
										}
										else
										{
											list.add(doubleValues[index]);
										}
									}
								}
							}

							if (list.size() > 0)
							{
								position = list.toArray(false);
								Arrays.sort(position);
							}
							break;
						}
					}
					// When the numeric source passes, its runs are merged with the positions
					// found; otherwise only the positions become TRUE.
					if (sourceValue != null && sourceValue.isNumber() && criteria.accepts(sourceValue))
					{
						if (position != null)
						{
							return selectSpan(position, offset, end, width,
								step, true);
						}

						return selectAll(offset, end, width, step, true);
					}
					if (position != null)
					{
						return selectList(offset, end, width, step, position, true);
					}
					// No positions and no accepted source: the all-FALSE cursor at the end is
					// returned.
					break;
				}
				// Text criteria search the uppercased pattern among the uppercased keys. The
				// ordered operators use prefixTo and suffixFrom the same way as the numeric ones,
				// over one table.
				case 2:
				{
					StringCriteria stringCriteria = (StringCriteria)criteria;
					int[] position = null;

					switch (criteria.operator().type())
					{
						case 9:
						{
							if (stringKeys != null)
							{
								int index = Arrays.binarySearch(stringKeys, stringCriteria.pattern().text().toUpperCase());
								position = prefixTo(stringValues, index < 0 ? -index - 1 : index);
							}
							break;
						}
						case 10:
						{
							if (stringKeys != null)
							{
								int index = Arrays.binarySearch(stringKeys, stringCriteria.pattern().text().toUpperCase());
								position = prefixTo(stringValues, index < 0 ? -index - 1 : index + 1);
							}
							break;
						}
						case 11:
						{
							// A wildcard pattern is tested against every key, then goes through
							// the shared source check below the switch.
							if (stringCriteria.isWildcard())
							{
								if (stringKeys != null)
								{
									position = collectMatches(stringCriteria);
								}
							}
							else if (sourceValue == null)
							{
								if (stringKeys != null)
								{
									position = lookupString(stringCriteria.pattern().text().toUpperCase());
									if (position != null)
									{
										return selectList(offset, end, width,
											step, position, true);
									}
								}

								return new ConstantCursor(BoolArrayItem.FALSE, 15, width, step);
							}
							else if (sourceValue.isText() && criteria.accepts(sourceValue))
							{
								return selectAll(offset, end, width,
									step, true);
							}
							else if (criteria.isNegated() || !criteria.covers(sourceValue))
							{
								if (stringKeys != null)
								{
									position = lookupString(stringCriteria.pattern().text().toUpperCase());
									if (position != null)
									{
										return selectList(offset, end, width,
											step, position, true);
									}
								}

								return new ConstantCursor(BoolArrayItem.FALSE, 15, width, step);
							}
							else
							{
								if (stringKeys != null)
								{
									position = lookupString(stringCriteria.pattern().text().toUpperCase());
									if (position != null)
									{
										return selectSpan(position, offset, end, width,
											step, true);
									}
								}

								return selectAll(offset, end, width, step, true);
							}
							break;
						}
						case 12:
						{
							if (stringKeys != null)
							{
								int index = Arrays.binarySearch(stringKeys, stringCriteria.pattern().text().toUpperCase());
								position = suffixFrom(stringValues, index < 0 ? -index - 1 : index);
							}
							break;
						}
						case 13:
						{
							if (stringKeys != null)
							{
								int index = Arrays.binarySearch(stringKeys, stringCriteria.pattern().text().toUpperCase());
								position = suffixFrom(stringValues, index < 0 ? -index - 1 : index + 1);
							}
							break;
						}
						// Inequality marks cells FALSE on a TRUE background. For a wildcard these
						// are the cells of keys for which matches returns false; otherwise they
						// are the cells equal to the pattern. A text source the criteria rejects
						// adds its runs to the FALSE cells.
						case 14:
						{
							if (stringKeys != null)
							{
								if (stringCriteria.isWildcard())
								{
									IntList list = new IntList(Math.min(16, stringKeys.length));
									for (int index = 0; index < stringKeys.length; index++)
									{
										if (!stringCriteria.matches(stringKeys[index]))
										{
											if (stringValues[index] < 0)
											{
												list.addAll(groupLists[-stringValues[index] - 1]);
											}
											else
											{
												list.add(stringValues[index]);
											}
										}
									}

									if (list.size() > 0)
									{
										position = list.toArray(false);
										Arrays.sort(position);
									}

									if (position != null)
									{
										if (sourceValue != null && sourceValue.isText() && !criteria.accepts(sourceValue))
										{
											return selectSpan(position, offset, end, width,
												step, false);
										}
										return selectList(offset, end, width,
											step, position, false);
									}
									if (sourceValue != null && sourceValue.isText() && !criteria.accepts(sourceValue))
									{
										return selectAll(offset, end, width,
											step, false);
									}
									return new ConstantCursor(BoolArrayItem.TRUE, 15, width, step);
								}

								position = lookupString(stringCriteria.pattern().text().toUpperCase());
								if (position != null)
								{
									if (sourceValue != null && sourceValue.isText() && !criteria.accepts(sourceValue))
									{
										return selectSpan(position, offset, end, width,
											step, false);
									}
									return selectList(offset, end, width,
										step, position, false);
								}
							}
							if (sourceValue != null && sourceValue.isText() && !criteria.accepts(sourceValue))
							{
								return selectAll(offset, end, width,
									step, false);
							}
							return new ConstantCursor(BoolArrayItem.TRUE, 15, width, step);
						}
						// Other operators test every key with matches.
						default:
						{
							if (stringKeys != null)
							{
								position = collectMatches(stringCriteria);
							}
							break;
						}
					}
					// The source runs are added when the criteria covers the source, unless the
					// criteria is negated and the source is not text.
					if (sourceValue != null && (!criteria.isNegated() || sourceValue.isText()) &&
						criteria.covers(sourceValue))
					{
						if (position != null)
						{
							return selectSpan(position, offset, end, width,
								step, true);
						}

						return selectAll(offset, end, width, step, true);
					}
					if (position != null)
					{
						return selectList(offset, end, width, step, position, true);
					}
					break;
				}
				// Boolean criteria. For operators other than 11 and 14, positions come from slot
				// 10 (TRUE) and slot 11 (FALSE), chosen by which values the criteria accepts and
				// merged when it accepts both.
				case 3:
				{
					boolean falseFilled = criteria.operator().type() == 11;
					if (!falseFilled && criteria.operator().type() != 14)
					{
						int[] position = groups == null ? null : groups[10];
						if (position == null)
						{
							if (criteria.accepts(BoolArrayItem.FALSE))
							{
								position = (groups == null ? null : groups[11]);
							}
						}
						else if (criteria.accepts(BoolArrayItem.TRUE))
						{
							if (groups[11] != null && criteria.accepts(BoolArrayItem.FALSE))
							{
								position = mergeSorted(position, groups[11]);
							}
						}
						else if (criteria.accepts(BoolArrayItem.FALSE))
						{
							position = groups[11];
						}
						else
						{
							position = null;
						}

						if (sourceValue != null && sourceValue.isBool() && criteria.accepts(sourceValue))
						{
							if (position != null)
							{
								return selectSpan(position, offset, end, width,
									step, true);
							}

							return selectAll(offset, end, width, step, true);
						}
						if (position != null)
						{
							return selectList(offset, end, width, step, position, true);
						}
						break;
					}
					// For 11 and 14 the operand is compared by reference with the source. When
					// they are the same object the runs answer it, TRUE for 11 and FALSE for 14;
					// otherwise the operand's slot list does, with the same polarity.
					if (sourceValue == criteria.operand())
					{
						return selectAll(offset, end, width, step, falseFilled);
					}
					else
					{
						int[] position = groups == null
							? null
							: groups[((BoolArrayItem)criteria.operand()).flag() ? 10 : 11];
						return selectList(offset, end, width, step, position, falseFilled);
					}
				}
				// Error criteria follow the boolean pattern over slots 0-6.
				// ErrorArrayItem.fromIndex gives the error value tested for each slot.
				case 4:
				{
					boolean falseFilled = criteria.operator().type() == 11;
					if (!falseFilled && criteria.operator().type() != 14)
					{
						int[] position = null;
						if (groups != null)
						{
							for (int index = 0; index < 7; index++)
							{
								if (groups[index] != null &&
									criteria.accepts(ErrorArrayItem.fromIndex(index)))
								{
									if (position == null)
									{
										position = groups[index];
									}
									else
									{
										position = mergeSorted(position, groups[index]);
									}
								}
							}
						}

						if (sourceValue != null && sourceValue.isError() && criteria.accepts(sourceValue))
						{
							if (position != null)
							{
								return selectSpan(position, offset, end, width,
									step, true);
							}

							return selectAll(offset, end, width, step, true);
						}
						if (position != null)
						{
							return selectList(offset, end, width, step, position, true);
						}
						break;
					}
					if (sourceValue == criteria.operand())
					{
						return selectAll(offset, end, width, step, falseFilled);
					}
					else
					{
						int[] position =
							groups == null ? null : groups[((ErrorArrayItem)criteria.operand()).code()];
						return selectList(offset, end, width, step, position, falseFilled);
					}
				}
				// Blank criteria are answered only for operators 11 and 14, from slot 9 or the
				// runs; any other operator gives all FALSE.
				case 5:
				{
					boolean falseFilled = criteria.operator().type() == 11;
					if (falseFilled || criteria.operator().type() == 14)
					{
						if (sourceValue == BlankItem.INSTANCE)
						{
							return selectAll(offset, end, width, step, falseFilled);
						}
						else
						{
							return selectList(offset, end, width, step,
								(groups == null ? null : groups[9]), falseFilled);
						}
					}
					break;
				}
				default:
					break;
			}

			return new ConstantCursor(BoolArrayItem.FALSE, 15, width, step);
		}

		/**
		 * Positions of every key that matches accepts, with groups expanded and the result sorted.
		 * Returns null when none match.
		 */
		private int[] collectMatches(StringCriteria criteria)
		{
			IntList matches = new IntList(Math.min(16, stringKeys.length));
			for (int index = 0; index < stringKeys.length; index++)
			{
				if (criteria.matches(stringKeys[index]))
				{
					if (stringValues[index] < 0)
					{
						matches.addAll(groupLists[-stringValues[index] - 1]);
					}
					else
					{
						matches.add(stringValues[index]);
					}
				}
			}

			if (matches.size() == 0)
			{
				return null;
			}

			int[] positions = matches.toArray(false);
			Arrays.sort(positions);
			return positions;
		}

		/**
		 * Exact key lookup. A grouped key returns the stored group array itself, so callers must
		 * not change the result.
		 */
		private int[] lookupString(String value)
		{
			int index = Arrays.binarySearch(stringKeys, value);
			if (index < 0) { return null; }

			int position = stringValues[index];
			if (position < 0)
			{
				return groupLists[-position - 1];
			}
			return new int[] { position };
		}

		private int[] lookupInt(int value)
		{
			int index = Arrays.binarySearch(intKeys, value);
			if (index < 0) { return null; }

			int position = intValues[index];
			if (position < 0)
			{
				return groupLists[-position - 1];
			}
			return new int[] { position };
		}

		/**
		 * Tolerant lookup: a key within NumberUtil.equal on either side of the insertion point
		 * counts as found, with the lower one checked first.
		 */
		private int[] lookupDouble(double value)
		{
			int index = Arrays.binarySearch(doubleKeys, value);
			if (index < 0)
			{
				index = -index - 1;
				if (index > 0 && NumberUtil.equal(value, doubleKeys[index - 1]))
				{
					--index;
				}
				else
				{
					if (index == doubleKeys.length || !NumberUtil.equal(value, doubleKeys[index]))
					{
						return null;
					}
				}
			}

			int position = doubleValues[index];
			if (position < 0)
			{
				return groupLists[-position - 1];
			}
			return new int[] { position };
		}

		/**
		 * Positions of the keys from startIndex to the end. Key order is not position order, so
		 * several keys' positions are gathered and sorted. A single key returns its list directly,
		 * and a start past the end gives null.
		 */
		private int[] suffixFrom(int[] positions, int startIndex)
		{
			if (startIndex >= positions.length)
			{
				return null;
			}

			if (startIndex == positions.length - 1)
			{
				if (positions[startIndex] < 0)
				{
					return groupLists[-positions[startIndex] - 1];
				}
				return new int[] { positions[startIndex] };
			}
			else
			{
				IntList list = new IntList(Math.max(positions.length - startIndex, 8));
				while (startIndex < positions.length)
				{
					if (positions[startIndex] < 0)
					{
						list.addAll(groupLists[-positions[startIndex] - 1]);
					}
					else
					{
						list.add(positions[startIndex]);
					}

					startIndex++;
				}

				int[] array = list.toArray(false);
				Arrays.sort(array);
				return array;
			}
		}

		/**
		 * Positions of the keys before lastIndex, gathered and sorted in the same way. Zero keys
		 * give null.
		 */
		private int[] prefixTo(int[] positions, int lastIndex)
		{
			if (lastIndex == 0)
			{
				return null;
			}

			if (lastIndex == 1)
			{
				if (positions[0] < 0)
				{
					return groupLists[-positions[0] - 1];
				}
				return new int[] { positions[0] };
			}
			else
			{
				IntList list = new IntList(Math.max(lastIndex, 8));

				for (int index = 0; index < lastIndex; index++)
					if (positions[index] < 0)
					{
						list.addAll(groupLists[-positions[index] - 1]);
					}
					else
					{
						list.add(positions[index]);
					}

				int[] array = list.toArray(false);
				Arrays.sort(array);

				return array;
			}
		}

		// Merges single positions into the stored source-value runs, producing new run starts and ends.
		private RunReader selectSpan(int[] positions, int offset, int end, int width,
			int step, boolean falseFilled)
		{
			// Without runs there is nothing to merge into.
			int[] runStarts = groups[7];
			if (runStarts == null)
			{
				return selectList(offset, end, width,
					step, positions, falseFilled);
			}

			int[] runEnds = groups[8];

			// array collects the new run starts and resultValues their ends. counter is the end of
			// the open run (-1 before the first), and resultCount is that run's index.
			int[] array = new int[runStarts.length + Math.min(positions.length, 16)];
			int[] resultValues = new int[array.length];

			int resultCount = -1;

			int j = 0, k = 0;
			int arrayValue = positions[0];
			int nextRunStart = runStarts[0];

			int counter = -1;
			while (true)
			{
				// A position right at the open run's end extends it by one cell.
				if (arrayValue == counter)
				{
					j++; counter++;
					if (j >= positions.length) { break; }
					arrayValue = positions[j];
					continue;
				}
				else if (nextRunStart == counter)
				{
					counter = runEnds[k];
					k++;
					nextRunStart = k < runStarts.length ? runStarts[k] : -1;
					if (arrayValue == counter)
					{
						j++; counter++;
						if (j >= positions.length) { break; }
						arrayValue = positions[j];
						continue;
					}
					else
					{
						resultValues[resultCount] = counter;
					}
				}
				else if (counter > -1)
				{
					resultValues[resultCount] = counter;
				}

				// Starts a new output run. Both arrays grow together when full.
				resultCount++;

				if (resultCount == array.length)
				{
					int[] dest = new int[resultCount + Math.min(positions.length - j +
						runStarts.length - k, resultCount)];
					System.arraycopy(array, 0, dest, 0, resultCount);
					array = dest;
					int[] resultValuesNew = new int[array.length];
					System.arraycopy(resultValues, 0, resultValuesNew, 0, resultCount);
					resultValues = resultValuesNew;
				}

				// A position just before the next stored run starts a run that absorbs that stored
				// run.
				if (arrayValue == nextRunStart - 1)
				{
					array[resultCount] = arrayValue;
					counter = runEnds[k];
					k++;
					nextRunStart = k < runStarts.length ? runStarts[k] : -1;
					j++;
					if (j >= positions.length) { break; }
					arrayValue = positions[j];
					continue;
				}

				// A stored run that starts at or before the position is emitted first, and the
				// loop then retries the same position against it.
				if (arrayValue >= nextRunStart && nextRunStart >= 0)
				{
					array[resultCount] = nextRunStart;
					counter = runEnds[k];
					k++;
					nextRunStart = k < runStarts.length ? runStarts[k] : -1;
					continue;
				}

				// Otherwise the position forms a one-cell run. Example: stored run [5, 8) with
				// positions 2, 8 and 12 gives starts 2, 5, 12 and ends 3, 9, 13.
				array[resultCount] = arrayValue;
				counter = arrayValue + 1;
				j++;
				if (j >= positions.length) { break; }
				arrayValue = positions[j];
			}

			// Closes the last open run, absorbing the next stored run when that run starts at the
			// open run's end.
			if (counter > -1)
			{
				if (nextRunStart > -1)
				{
					if (counter < nextRunStart)
					{
						resultValues[resultCount] = counter;
					}
					else
					{
						resultValues[resultCount] = runEnds[k];
						k++;
					}
				}
				else
				{
					resultValues[resultCount] = counter;
				}

				resultCount++;
			}

			// Sizes the output to the runs built plus the stored runs not yet reached, which are
			// then copied unchanged.
			if (resultValues.length != resultCount + runStarts.length - k)
			{
				int[] dest = new int[resultCount + runStarts.length - k];

				System.arraycopy(array, 0, dest, 0, resultCount);
				array = dest;

				int[] destValues = new int[resultCount + runStarts.length - k];
				System.arraycopy(resultValues, 0, destValues, 0, resultCount);
				resultValues = destValues;
			}

			if (k < runStarts.length)
			{
				System.arraycopy(runStarts, k, array, resultCount, runStarts.length - k);
				System.arraycopy(runEnds, k, resultValues, resultCount, runStarts.length - k);
			}

			return selectPair(offset, end, width, step, array, resultValues, falseFilled);
		}

		/**
		 * Merges two ascending position lists and keeps duplicates. Both lists must be non-empty,
		 * since their first entries are read up front.
		 */
		private int[] mergeSorted(int[] primary, int[] secondary)
		{
			int primaryValue = primary[0], secondaryValue = secondary[0];

			int j = 0, k = 0;
			int[] array = new int[primary.length + secondary.length];

			while (true)
			{
				if (primaryValue < secondaryValue)
				{
					array[j + k] = primaryValue;
					++j;
					if (j < primary.length)
					{
						primaryValue = primary[j];
					}
					else
					{
						System.arraycopy(secondary, k, array, j + k, secondary.length - k);
						break;
					}
				}
				else
				{
					array[j + k] = secondaryValue;
					++k;
					if (k < secondary.length)
					{
						secondaryValue = secondary[k];
					}
					else
					{
						System.arraycopy(primary, j, array, j + k, primary.length - j);
						break;
					}
				}
			}

			return array;
		}

		/**
		 * Answers from the source runs alone. With no runs, every cell gets the background value.
		 */
		private RunReader selectAll(int offset, int end, int width, int step,
			boolean falseFilled)
		{
			if (groups != null && groups[7] != null)
			{
				return selectPair(offset, end, width, step, groups[7], groups[8], falseFilled);
			}
			return new ConstantCursor(falseFilled ? BoolArrayItem.FALSE : BoolArrayItem.TRUE,
				15, width, step);
		}

		/**
		 * A one-row block is read across columns using end and step, and a one-column block down
		 * rows using offset and width. Other shapes use MixedSpanCursor with the block's rows and
		 * columns.
		 */
		private RunReader selectPair(int offset, int end, int width, int step,
			int[] x, int[] y, boolean falseFilled)
		{
			if (count == 1)
			{
				return selectMerged(x, y, falseFilled, end, step, false);
			}

			if (depth == 1)
			{
				return selectMerged(x, y, falseFilled, offset, width, true);
			}

			return new MixedSpanCursor(falseFilled ? BoolArrayItem.FALSE : BoolArrayItem.TRUE,
				falseFilled ? BoolArrayItem.TRUE : BoolArrayItem.FALSE,
				15, x, y, count, depth, offset, end, width, step,
				-1, -1, false);
		}

		/**
		 * Builds a span cursor over one row or column. When the runs cover most of the region, the
		 * gaps between them are passed instead, with TRUE and FALSE swapped.
		 */
		private RunReader selectMerged(int[] x, int[] y, boolean falseFilled,
			int regOffset, int regCount, boolean vertical)
		{
			int[] window = SpanCursor.locate(x, y, regOffset, regCount);
			// A negative fourth entry from locate is taken to mean no run lies in the region, so
			// every cell gets the background value.
			if (window[3] < 0)
			{
				return new ConstantCursor(falseFilled ? BoolArrayItem.FALSE : BoolArrayItem.TRUE,
					vertical ? regCount : 1, vertical ? 1 : regCount);
			}

			int first = window[0], last = window[1] - 1;
			int before = window[2], after = window[3] + 1;
			int filled = 0;
			// One run. A run covering the whole region gives a constant. A run from the region
			// start past its middle, a run to the end leaving a small head, or a middle run over
			// three quarters of the region is replaced by its gaps.
			if (first == last)
			{
				if (before == 0)
				{
					if (after == regCount)
					{
						return new ConstantCursor(falseFilled ? BoolArrayItem.TRUE : BoolArrayItem.FALSE,
							vertical ? regCount : 1, vertical ? 1 : regCount);
					}
					else if (after << 1 > regCount)
					{
						return selectMergedWithStats(new int[] { after }, new int[] { regCount }, falseFilled,
							0, regCount, vertical, window);
					}
				}
				else if (after == regCount)
				{
					if (before + before + 2 < regCount)
					{
						return selectMergedWithStats(new int[] { 0 }, new int[] { before }, falseFilled,
							0, regCount, vertical, window);
					}
				}
				else if (after - before << 2 > (regCount << 1) + regCount)
				{
					int[] positions = { 0, after };
					int[] counters = { before, regCount };
					return selectMergedWithStats(positions, counters, falseFilled, 0, regCount, vertical,
						window);
				}
			}
			else
			{
				// Several runs: filled sums the cells they cover inside the region, clipping the
				// first and last runs at the region edges.
				if (before == 0)
				{
					filled = filled + (y[first] - regOffset);
				}
				else
				{
					filled += y[first] - x[first];
				}

				if (after == regCount)
				{
					filled += regOffset + regCount - x[last];
				}
				else
				{
					filled += y[last] - x[last];
				}

				if (first + 1 < last)
				{
					for (int j = first + 1; j < last; j++)
					{
						filled += y[j] - x[j];
					}
				}

				// Runs reaching both edges are inverted when they fill more than half the region,
				// others when they fill more than three quarters. Example: regCount 8 needs filled
				// > 6 in the latter case.
				if (before == 0 && after == regCount)
				{
					if (filled << 1 > regCount)
					{
						int[] replacement = new int[last - first];
						int[] counters = new int[replacement.length];
						for (int j = replacement.length - 1; j > -1; j--)
						{
							// Gap j runs from the end of run first + j to the start of the run
							// after it.
							replacement[j] = y[j + first]; counters[j] = x[j + first + 1];
						}

						return selectMergedWithStats(replacement, counters, falseFilled, regOffset, regCount,
							vertical, window);
					}
				}
				else if (filled << 2 > (regCount << 1) + regCount)
				{
					int[] replacement, counters;
					if (before > 0)
					{
						if (after < regCount)
						{
							replacement = new int[last - first + 2];
							counters = new int[replacement.length];
							replacement[replacement.length - 1] = y[last];
							counters[counters.length - 1] = regOffset + regCount;
							for (int j = replacement.length - 2; j > 0; j--)
							{
								replacement[j] = y[j + first - 1]; counters[j] = x[j + first];
							}
						}
						else
						{
							replacement = new int[last - first + 1];
							counters = new int[replacement.length];
							for (int j = replacement.length - 1; j > 0; j--)
							{
								replacement[j] = y[j + first - 1]; counters[j] = x[j + first];
							}
						}

						replacement[0] = regOffset; counters[0] = x[first];
					}
					else
					{
						replacement = new int[last - first + 1];

						counters = new int[replacement.length];
						replacement[replacement.length - 1] = y[last];

						counters[counters.length - 1] = regOffset + regCount;
						for (int j = replacement.length - 2; j > -1; j--)
						{
							replacement[j] = y[j + first]; counters[j] = x[j + first + 1];
						}
					}

					return selectMergedWithStats(replacement, counters, falseFilled, regOffset, regCount, vertical,
						window);
				}
			}

			return new SpanCursor(falseFilled ? BoolArrayItem.FALSE : BoolArrayItem.TRUE,
				falseFilled ? BoolArrayItem.TRUE : BoolArrayItem.FALSE, 15, x, y, regOffset,
				regCount, vertical, -1, false, window);
		}

		/**
		 * Rewrites window to describe the new arrays: every entry is in use, with the first start
		 * and the last end minus one both taken relative to offset. The values are swapped,
		 * because the new runs are the former gaps.
		 */
		private RunReader selectMergedWithStats(int[] x, int[] y, boolean falseFilled, int offset,
			int width, boolean vertical, int[] window)
		{
			window[0] = 0;
			window[1] = x.length;
			window[2] = x[0] - offset;
			window[3] = y[y.length - 1] - offset - 1;

			return new SpanCursor(falseFilled ? BoolArrayItem.TRUE : BoolArrayItem.FALSE,
				falseFilled ? BoolArrayItem.FALSE : BoolArrayItem.TRUE, 15, x, y, offset,
				width, vertical, -1, false, window);
		}

		/**
		 * With falseFilled set, listed cells are TRUE on a FALSE background; with it clear, the
		 * reverse. A null list gives the background everywhere.
		 */
		private RunReader selectList(int offset, int end, int width, int step,
			int[] x, boolean falseFilled)
		{
			if (x == null)
			{
				return new ConstantCursor(falseFilled ? BoolArrayItem.FALSE : BoolArrayItem.TRUE,
					15, width, step);
			}

			// A single position becomes a row and column relative to the request. Example: depth 4
			// and position 10 give row 2 - offset and column 2 - end.
			if (x.length == 1)
			{
				int value = x[0];
				BoolArrayItem hit, fill;
				if (falseFilled)
				{
					hit = BoolArrayItem.TRUE; fill = BoolArrayItem.FALSE;
				}
				else
				{
					hit = BoolArrayItem.FALSE; fill = BoolArrayItem.TRUE;
				}
				return new SingleItemCursor(hit, fill, 15, width, step,
					value / depth - offset, value % depth - end, 0, 0, false, false, false);
			}

			if (count == 1)
			{
				return new ListCursor(falseFilled ? BoolArrayItem.FALSE : BoolArrayItem.TRUE,
					falseFilled ? BoolArrayItem.TRUE : BoolArrayItem.FALSE, 15, x, false,
					end, step, -1, false);
			}

			if (depth == 1)
			{
				return new ListCursor(falseFilled ? BoolArrayItem.FALSE : BoolArrayItem.TRUE,
					falseFilled ? BoolArrayItem.TRUE : BoolArrayItem.FALSE, 15, x, true,
					offset, width, -1, false);
			}

			return new IndexedCursor(falseFilled ? BoolArrayItem.FALSE : BoolArrayItem.TRUE,
				falseFilled ? BoolArrayItem.TRUE : BoolArrayItem.FALSE, 15, x, count,
				depth, offset, end, width, step, -1, -1, false);
		}
	}
}
