/*
 * Prepares one worksheet for HTML export and then hands out per-row slices of it. The constructor
 * runs a fixed pipeline: it resolves the selection, maps comments to cell names, renders or reuses
 * shape images as sorted picture items, and initializes range objects before dropping those lying
 * only in hidden rows or columns. It then computes the last row and column to emit, caches column
 * widths, sorts merged areas, anchors and range areas, and groups columns into runs. createClip is
 * then called once per row. Each call moves the covering items into a RowClip and permanently
 * drops those ending above that row, so rows must be requested in ascending order.
 */
package com.aspose.gridweb;

import com.aspose.gridweb.internal.helpers.ArrayUtil;
import com.aspose.gridweb.internal.helpers.IntegerUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Holds the export state of one sheet. The sorted lists below act as consumable cursors shared by
 * the clip methods, and the width cache is shared by every width helper.
 */
class sheet
{
    /**
     * Sheet model being exported; every helper reads rows, columns, shapes and merged cells from
     * it.
     */
    private CellRangeRef m_Sheet;
    /**
     * Merged areas sorted by AreaComparator; clipMergedAreas removes areas that end above the
     * requested row, and the field becomes null once none remain or the sheet has none.
     */
    private ArrayList m_MergedAreas;
    /**
     * Anchors sorted by AnchorComparator; null when the sheet has none or once clipAnchors has
     * consumed them all.
     */
    private ArrayList m_Anchors;
    /**
     * Areas of the writer's range anchors that point at this sheet, sorted like the merged areas;
     * null when none match.
     */
    private ArrayList m_Ranges;
    /**
     * PictureItems built by collectImages; stays null when images are not collected, and
     * clipPictures nulls it once drained.
     */
    private ArrayList m_Pictures;
    /**
     * Column runs from buildColumnRuns; each run covers adjacent columns that ColumnRun.canMerge
     * accepted.
     */
    private ArrayList m_ColumnRuns;
    private int m_FirstRow;
    /**
     * Highest row index to emit, from computeMaxRow and possibly extended by adjustLastRow.
     */
    private int m_LastRow;
    /**
     * Highest column index to emit; -1 until computeMaxColumn runs, which makes every
     * 0..m_LastColumn loop empty before then.
     */
    private int m_LastColumn;
    private HtmlWorkbookWriter m_Writer;
    /**
     * Column index to pixel width, filled lazily by getColumnWidth and eagerly by fillWidthCache.
     */
    private HashMap m_WidthCache;
    /**
     * Result of the most recent computeTotalWidth or computeVisibleWidth call; 0 until one of them
     * runs.
     */
    private long m_TotalWidth;
    /**
     * Per-shape scratch value reset for each shape in collectImages; when set, it replaces the
     * computed image path of that shape.
     */
    private String m_CurrentImageName;
    /**
     * Output path handed to every RowClip that createClip creates.
     */
    private String m_OutputPath;
    /**
     * Cell name to 1-based position of its comment in the sheet's comment list.
     */
    private HashMap m_IndexMap;
    /**
     * Column index to 1 for each hidden column record; only filled when the hidden-column display
     * type is 1, otherwise an empty map.
     */
    private HashMap m_HiddenColumnMap;
    /**
     * True when m_SelectionRange limits which shapes get exported.
     */
    private boolean m_RangeSelected;
    private CellStyle m_SelectionRange;

    HashMap getHiddenColumnMap()
    {
        return m_HiddenColumnMap;
    }

    /**
     * The order of steps matters: the selection must be known before collectImages tests shapes
     * against it, range objects are initialized before the hidden-item filter reads their areas,
     * and m_LastColumn must be final before fillWidthCache and buildColumnRuns loop up to it.
     */
    sheet(HtmlWorkbookWriter writer, CellRangeRef sheet, HtmlSaveContext saveContext
        , String externalImagesFolder, String outPath, String embedImagesFileNamePrefix
        , String embedImagesFolder, HtmlExportOptions options) throws Exception
    {
        m_Sheet = null;
        m_MergedAreas = null;
        m_Anchors = null;
        m_Ranges = null;
        m_Pictures = null;
        m_ColumnRuns = new ArrayList();
        m_FirstRow = 0;
        m_LastRow = 0;
        m_LastColumn = -1;
        m_Writer = null;
        m_CurrentImageName = null;
        m_OutputPath = null;
        m_IndexMap = null;
        m_HiddenColumnMap = new HashMap();

        m_RangeSelected = false;
        m_SelectionRange = null;

        // The column count only sizes the map initially; the cache can still grow past it.
        m_WidthCache = new HashMap(sheet.getCells().getColumns().getCount());
        m_Sheet = sheet;
        m_Writer = writer;
        // Must run before collectImages, because isOutsideSelection reads m_SelectionRange.
        m_RangeSelected = resolveSelectionRange(options);
        buildIndexMap();
        
        // Without a stream provider or embedded images, no images are collected, m_Pictures stays
        // null and clipPictures returns at once.
        if (m_Writer.streamProvider != null || m_Writer.getOptions().isEmbeddedImages())
            collectImages(saveContext, externalImagesFolder, outPath, embedImagesFileNamePrefix, embedImagesFolder, options);

        // Assigned only after collectImages, which receives outPath as a parameter instead.
        m_OutputPath = outPath;
        initializeRangeObjects(m_Sheet);
        refreshTables(m_Sheet);

        // Otherwise the map stays the empty one created above, so callers never see null.
        if (options.getHiddenColDisplayType() == 1)
            m_HiddenColumnMap = buildHiddenColumnMap();

        applyItemFilter(options);

        // The content extent comes first; the adjust step may then stretch it toward the sheet's
        // display range.
        m_LastRow = computeMaxRow();
        adjustLastRow();
        m_LastColumn = computeMaxColumn();
        adjustLastColumn();
        // Runs after m_LastColumn is final, since it caches widths for columns 0..m_LastColumn.
        fillWidthCache(options);
        buildMergedAreas();
        buildAnchorList();
        buildRangeList();
        // Last step, because it depends on m_LastColumn and on widths served through the cache.
        buildColumnRuns();
    }

    /**
     * Stretches m_LastColumn to the display range's end column when that end lies only a little
     * beyond it; a larger gap leaves the computed value unchanged.
     */
    private void adjustLastColumn()
    {
        // Starting point is the display range's end column, which may be reduced below.
        int colE = m_Sheet.getCells().getDisplayRange().area.endColumn;

        ColumnCollection pcols = m_Sheet.getCells().getColumns();
        // Caps the end at the index of the last column record, so a display range reaching past
        // all defined columns is cut back; with no column records there is no cap.
        if (pcols.getCount() > 0)
            colE = Math.min(colE, pcols.getByIndex(pcols.getCount() - 1).getIndex());

        // Example: last column 5, capped end 8, and a gap of 3 within MAX_COLUMN_GAP gives 8. An
        // end at or below 5, or a gap over the limit, keeps 5.
        if (colE > m_LastColumn && colE - m_LastColumn <= HtmlExportHelper.MAX_COLUMN_GAP)
            m_LastColumn = colE;
    }

    /**
     * Same stretch for rows, bounded by MAX_ROW_GAP, but without the cap by the last row record.
     */
    private void adjustLastRow()
    {
        int rowE = m_Sheet.getCells().getDisplayRange().area.endRow;
        if (rowE > m_LastRow && rowE - m_LastRow <= HtmlExportHelper.MAX_ROW_GAP)
            m_LastRow = rowE;
    }
    
    boolean isRangeSelected()
    {
        return m_RangeSelected;
    }
    
    CellStyle getSelectionRange()
    {
        return m_SelectionRange;
    }

    /**
     * An explicit export area wins, but only on the workbook's active sheet. Otherwise, with
     * only-selection set and sheet type 1, exactly one selection range is required; zero or
     * several ranges mean no selection. The return value becomes m_RangeSelected.
     */
    private boolean resolveSelectionRange(HtmlExportOptions options)
    {
        if (!options.getExportArea().isEmpty() && getSheet().getIndex() == getSheet().workbook.getActiveSheetIndex())
        {
            m_SelectionRange = options.getExportArea();
            return true;
        }
        if (options.isOnlySelection() && m_Sheet.getSheetType() == 1)
        {
            SelectionRange[] selections = m_Sheet.getSelection().getRanges(false);
            if (selections != null && selections.length == 1)
            {
                m_SelectionRange = selections[0].getArea();
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Builds a map from cell name to comment position plus one. When two comments sit on the same
     * cell, the later one overwrites the earlier one's entry. The map is left empty when the sheet
     * has no comments.
     */
    private void buildIndexMap()
    {
        m_IndexMap = new HashMap();
        if (m_Sheet.getComments() == null || m_Sheet.getComments().size() == 0)
            return;

        SheetModel cells = m_Sheet.getCells();

        int cnt = m_Sheet.getComments().size();
        for (int i = 0; i < cnt; i++)
        {
            CellComment comment = m_Sheet.getComments().get(i);
            // i + 1 makes positions 1-based, so the first comment maps to 1.
            m_IndexMap.put(cells.getCell(comment.getRow(), comment.getColumn()).getName(), i + 1);
        }
    }
    
    HashMap getIndexMap()
    {
        return m_IndexMap;
    }

    /**
     * Refreshes every table of the sheet so that its content is current before export; a null
     * sheet is ignored.
     */
    private void refreshTables(CellRangeRef sheet)
    {
        if (sheet == null)
            return;
        
        TableList tables = sheet.getTables();
        
        int cnt = tables.getCount();
        for (int i = 0; i < cnt; i++)
            tables.get(i).refresh();
    }

    /**
     * Only when hidden columns are handled with display type 1 does this fill widths for
     * 0..m_LastColumn up front; columns already cached keep their value.
     */
    private void fillWidthCache(HtmlExportOptions options)
    {
        if (options == null)
            return;
        
        if (options.getHiddenColDisplayType() != 1)
            return;
        
        for (int j = 0; j <= m_LastColumn; j++)
            if (m_WidthCache.get(j) == null) 
                m_WidthCache.put(j, m_Sheet.getCells().getColumnWidthPixel(j));
    }

    /**
     * Returns true when every row record found within the area's row span is hidden. Row indices
     * that have no record are not examined. A span with no row record at all (findFirstIndex gives
     * -1) returns false, so the range object is kept.
     */
    private boolean isRowSpanFree(RangeObject range)
    {
        CellStyle rng = range.getArea();

        RowCollection rows = getSheet().getCells().getRows();
        int idx = rows.findFirstIndex(rng.startRow, rng.endRow);

        if (idx == -1)
            return false;

        int cnt = rows.getCount();

        for (int i = idx; i < cnt; i++)
        {
            SheetRow sheetRow = rows.getByIndex(i);

            // Records are walked from the first one found and the walk stops at the first index
            // past endRow.
            if (sheetRow.getIndex() > rng.endRow)
                break;

            if (!sheetRow.isHidden())
                return false;
        }

        return true;
    }

    /**
     * Only column records are examined, so a column hidden without a record of its own never
     * appears in the map.
     */
    private HashMap buildHiddenColumnMap()
    {
        HashMap map = new HashMap();
        ColumnCollection columns = getSheet().getCells().getColumns();

        int cnt = columns.getCount();

        for (int i = 0; i < cnt; i++)
        {
            ColumnInfo column = columns.getByIndex(i);

            if (column.isHidden())
                map.put(column.getIndex(), 1);
        }

        return map;
    }
    
    /**
     * Scans column records in collection order. Records before startColumn are skipped, the first
     * visible record inside the span returns false, and the first record past endColumn returns
     * true. Stopping there relies on records being ordered by index. A span with no record inside
     * it returns true.
     */
    private boolean isColumnSpanFree(RangeObject range)
    {
        CellStyle rng = range.getArea();

        ColumnCollection columns = getSheet().getCells().getColumns();

        int cnt = columns.getCount();

        for (int i = 0; i < cnt; i++)
        {
            ColumnInfo column = columns.getByIndex(i);
            
            if (column.getIndex() >= rng.startColumn)
            {
                if (column.getIndex() > rng.endColumn)
                    return true;

                if (!column.isHidden())
                    return false;
            }
        }

        return true;
    }

    /**
     * Removes range objects lying entirely in hidden rows, then those lying entirely in hidden
     * columns, each only when its display type is 1.
     */
    private void removeHiddenItems(HtmlExportOptions options)
    {
        if (options == null)
            return;
        
        int idx;

        int cnt = m_Sheet.getRangeObjects().getCount();

        if (options.getHiddenRowDisplayType() == 1)
        {
            // Walks from the end so that removeAt does not shift indices not yet visited.
            idx = cnt - 1;

            while (idx >= 0)
            {
                RangeObject range = m_Sheet.rangeObjects.get(idx);

                if (isRowSpanFree(range))
                    m_Sheet.rangeObjects.removeAt(idx);

                idx -= 1;
            }
        }

        if (options.getHiddenColDisplayType() == 1)
        {
            // Re-reads the count, because the row pass may have removed entries and cnt would then
            // be stale.
            idx = m_Sheet.getRangeObjects().getCount() - 1;

            while (idx >= 0)
            {
                RangeObject range = m_Sheet.rangeObjects.get(idx);

                if (isColumnSpanFree(range))
                    m_Sheet.rangeObjects.removeAt(idx);

                idx -= 1;
            }
        }
    }

    private void applyItemFilter(HtmlExportOptions options)
    {
        removeHiddenItems(options);
    }

    /**
     * The initialized flag keeps a range object from being initialized a second time if it was
     * already prepared.
     */
    private void initializeRangeObjects(CellRangeRef sheet)
    {
        if (sheet.hasRangeObjects())
        {
            int cnt = sheet.getRangeObjects().getCount();
            RangeObject rangeObject = null;
            
            for (int i = 0; i < cnt; ++i)
            {
                rangeObject = sheet.getRangeObjects().get(i);
                if (!rangeObject.initialized)
                    rangeObject.initialize();
            }
        }
    }
    
    CellRangeRef getSheet()
    {
        return m_Sheet;
    }

    int getLastColumn()
    {
        return m_LastColumn;
    }

    int getLastRow()
    {
        return m_LastRow;
    }

    /**
     * Only the shape's upper-left cell is tested, so a shape that starts inside the selection but
     * extends past it still counts as inside.
     */
    private boolean isOutsideSelection(DrawingShape shape)
    {
        if (shape.getUpperLeftRow() >= getSelectionRange().startRow && shape.getUpperLeftRow() <= getSelectionRange().endRow)
            {
                if (shape.getUpperLeftColumn() >= getSelectionRange().startColumn && shape.getUpperLeftColumn() <= getSelectionRange().endColumn)
                    return false;
                else
                    return true;
            }
            else
                return true;

    }

    /**
     * Turns the sheet name into hex digits, one group per byte from BiffStringReader's default
     * encoding, so image file names carry no raw sheet-name characters.
     */
    private String toHexString(String s)
    {
        byte[] bytes = BiffStringReader.getDefault().getBytes(s);
        int cnt = bytes.length;

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < cnt; i++)
            sb.append(com.aspose.gridweb.internal.system.ByteConverter.format(bytes[i], 16));

        return com.aspose.gridweb.internal.helpers.StringBuilderUtil.asString(sb);
    }

    /**
     * Decides an output path for each exportable shape, by rendering it to a new file or by
     * reusing the writer's stored picture file, and then records the result as a sorted list of
     * PictureItems.
     */
    private void collectImages(HtmlSaveContext saveContext, String externalImagesFolder, String outPath
        , String embedImagesFileNamePrefix, String embedImagesFolder, HtmlExportOptions options) throws Exception
    {
        ShapeList shapes = m_Sheet.getShapes();

        // Without shapes m_Pictures stays null, which clipPictures treats as nothing to place.
        if ((shapes == null) || (shapes.getCount() == 0))
            return;

        String imagesOutPath = "";
        // With an export handler, the handler alone chooses paths and imagesOutPath stays the
        // empty string.
        ShapeExportHandler handler = m_Writer.getOptions().getShapeExportHandler();

        if (handler == null)
            imagesOutPath = m_Writer.getImagesOutPath(externalImagesFolder);

        m_Pictures = new ArrayList();

        // Keys are zero-based image indices, which is why every lookup below subtracts one from
        // the shape's image index.
        HashMap pictureIndexes = m_Writer.getPictureFiles();

        int cnt = shapes.getCount();
        for (int i = 0; i < cnt; i++)
        {
            // Reset so that a name chosen for the previous shape cannot override this shape's
            // path.
            m_CurrentImageName = null;

            DrawingShape shape = shapes.get(i);

            // A shape is kept when it passes the selection test (if any), is not hidden, has a
            // positive pixel width or height, and does not have a non-positive size in both
            // dimensions.
            if ((!isRangeSelected() || !isOutsideSelection(shape)) && (!shape.isHidden())
                && (shape.getWidthPixels() > 0 || shape.getHeightPixels() > 0)
                && !((shape.getSize().getWidth() <= 0) && (shape.getSize().getHeight() <= 0)))
            {

                String path = null;

                if (handler != null)
                {
                    // Only a String result becomes the path; null or any other type leaves the
                    // path null, so the shape gets no PictureItem.
                    Object result = handler.export(new ShapeWrapper(shape));
                    if (result != null)
                        if (result instanceof String)
                            path = (String)result;

                }
                else
                {

                    // The listed types and the default case are always rendered to a new file.
                    // Type 8 pictures and type 24 embedded objects reuse the writer's stored file
                    // when possible. Type 25 produces nothing.
                    switch (shape.getShapeType())
                    {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 9:
                        case 11:
                        case 12:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 30:
                        {
                            // File name: shape type name, hex of the sheet name, an underscore,
                            // the shape position i, a dot, then the extension for the configured
                            // image options, normalized as a whole.
                            String tmpName = HtmlExportHelper.getShapeTypeName(shape.getShapeType()) + toHexString(m_Sheet.getName()) + "_" + IntegerUtil.format(i) + ".";
                            tmpName = HtmlExportHelper.normalizeFileName(tmpName + HtmlExportHelper.getImageExtension(options.getImageOptions()));
                            try
                            {
                                writeImage(saveContext, shape, options, imagesOutPath, outPath, tmpName);
                            }
                            catch (Exception ex)
                            {
                                // A failed render skips this shape entirely; no PictureItem is
                                // added and the loop continues with the next shape.
                                continue;
                            }
                            path = (imagesOutPath + tmpName);
                        }
                        break;
                        case 8:

                            // A picture that needs rendering is drawn to a new file like the
                            // listed types, instead of reusing its stored file.
                            if (HtmlExportHelper.isRenderRequired((PictureShape)shape))
                            {
                                String tmpName = HtmlExportHelper.getShapeTypeName(shape.getShapeType()) + toHexString(m_Sheet.getName()) + "_" + IntegerUtil.format(i) + ".";
                                tmpName = HtmlExportHelper.normalizeFileName(tmpName + HtmlExportHelper.getImageExtension(options.getImageOptions()));
                                try
                                {
                                    writeImage(saveContext, shape, options, imagesOutPath, outPath, tmpName);
                                }
                                catch (Exception ex)
                                {
                                    continue;
                                }
                                path = (imagesOutPath + tmpName);
                            }
                            else if ((pictureIndexes != null) && (pictureIndexes.size() > 0))
                        {
                            Object obj = pictureIndexes.get(((PictureShape)shape).getImageIndex() - 1);
                            if (obj != null)
                            {
                                path = (String)obj;

                                // re-render when the stored picture type differs from the requested one
                                if ((options.getImageOptions().forceImageType) && ((PictureShape)shape).getImageType() != options.getImageOptions().getImageType())
                                {
                                    String tmpName = HtmlExportHelper.getShapeTypeName(shape.getShapeType()) + toHexString(m_Sheet.getName()) + "_" + IntegerUtil.format(i) + ".";
                                    tmpName = HtmlExportHelper.normalizeFileName(tmpName + HtmlExportHelper.getImageExtension(options.getImageOptions()));
                                    try
                                    {
                                        writeImage(saveContext, shape, options, imagesOutPath, outPath, tmpName);
                                    }
                                    catch (Exception ex)
                                    {
                                        continue;
                                    }
                                    path = (imagesOutPath + tmpName);
                                }
                                else
                                {
                                    // When the stored file is reused, the writer's picture name
                                    // becomes m_CurrentImageName and later replaces the path.
                                    obj = m_Writer.getPictureNames().get(((PictureShape)shape).getImageIndex() - 1);
                                    if (obj != null)
                                        m_CurrentImageName = (String)obj;
                                }
                            }
                        }
                        break;
                        case 24:
                            // Embedded objects have no rendering fallback: without stored picture
                            // files, path stays null and the shape is skipped.
                            if ((pictureIndexes != null) && (pictureIndexes.size() > 0))
                        {
                            Object obj = pictureIndexes.get(((EmbeddedObjectShape)shape).getImageIndex() - 1);
                            if (obj != null)
                            {
                                path = (String)obj;

                                // Only all-lowercase or all-uppercase .emf endings match this
                                // check; a stored EMF file is re-rendered unless EMF is also the
                                // requested format.
                                if ((path.endsWith(".emf")) || (path.endsWith(".EMF")))
                                {
                                    if (options.getImageOptions().getImageFormat() != ImageFormat.getEmf())
                                    {
                                        String tmpName = HtmlExportHelper.getShapeTypeName(shape.getShapeType()) + toHexString(m_Sheet.getName()) + "_" + IntegerUtil.format(i) + ".";
                                        tmpName = HtmlExportHelper.normalizeFileName(tmpName + HtmlExportHelper.getImageExtension(options.getImageOptions()));
                                        try
                                        {
                                            writeImage(saveContext, shape, options, imagesOutPath, outPath, tmpName);
                                        }
                                        catch (Exception ex)
                                        {
                                            continue;
                                        }
                                        path = (imagesOutPath + tmpName);
                                    }
                                    else
                                    {
                                        obj = m_Writer.getPictureNames().get(((EmbeddedObjectShape)shape).getImageIndex() - 1);
                                        if (obj != null)
                                            m_CurrentImageName = (String)obj;
                                    }
                                }
                                else
                                {
                                    obj = m_Writer.getPictureNames().get(((EmbeddedObjectShape)shape).getImageIndex() - 1);
                                    if (obj != null)
                                        m_CurrentImageName = (String)obj;
                                }
                            }
                        }
                        break;
                        // Type 25 shapes leave path null and therefore never become PictureItems.
                        case 25:
                        break;
                        default:
                        {
                            String tmpName = HtmlExportHelper.getShapeTypeName(shape.getShapeType()) + toHexString(m_Sheet.getName()) + "_" + IntegerUtil.format(i) + ".";
                            tmpName = HtmlExportHelper.normalizeFileName(tmpName + HtmlExportHelper.getImageExtension(options.getImageOptions()));
                            try
                            {
                                writeImage(saveContext, shape, options, imagesOutPath, outPath, tmpName);
                            }
                            catch (Exception ex)
                            {
                                continue;
                            }
                            path = imagesOutPath + tmpName;
                        }
                        break;
                    }
                }

                if (path != null)
                {
                    // A name set by writeImage (a custom stream path) or taken from the writer's
                    // picture names takes precedence over the composed path.
                    if (m_CurrentImageName != null)
                        path = m_CurrentImageName;

                    // The shape position i is stored with each item and matches the index used in
                    // its file name.
                    ArrayUtil.add(m_Pictures, new PictureItem(shape, i, path));
                }
            }
        }
        
        // The list is copied into an array, sorted and rebuilt. When there are no merged areas,
        // clipPictures stops at the first picture starting below the row, so this order decides
        // which pictures it reaches.
        int pictureCount = m_Pictures.size();
        PictureItem[] sorted = new PictureItem[pictureCount];

        for (int v = 0; v < pictureCount; v++)
            sorted[v] =(PictureItem) m_Pictures.get(v);

        Arrays.sort(sorted, new PictureItemComparator());
        m_Pictures = new ArrayList(pictureCount);

        for (int v = 0; v < pictureCount; v++)
            ArrayUtil.add(m_Pictures, sorted[v]);
    }

    /**
     * Renders one shape either through the writer's stream adapter or into an in-memory file
     * stored in the save context. Exceptions propagate to collectImages, which then skips the
     * shape.
     */
    private void writeImage(HtmlSaveContext saveContext, DrawingShape shape, HtmlExportOptions options
        , String imagesFolder, String pathPrefix, String imageFileName) throws Exception
    {
        // Image type 68 keeps the default format and instead sets save format type 28 directly on
        // the shared image options.
        ImageFormat format = ImageFormat.getDefault();
        if (options.getImageOptions().getImageType() != 68)
            format = options.getImageOptions().getImageFormat();
        else
            options.getImageOptions().setSaveFormatType(28);

        // Save format 12 goes through the stream adapter; with embedded images this branch
        // produces no output.
        if (saveContext.getSaveFormat() == 12)
        {
            if (!options.isEmbeddedImages())
            {
                ImageStreamArgs args = new ImageStreamArgs();
                // The adapter may replace the default path: args.customPath becomes
                // m_CurrentImageName and thus the path the picture ends up with.
                args.defaultPath = m_Writer.imagesPath + "/" + imageFileName;
                m_Writer.streamAdapter.initStream(args);
                m_CurrentImageName = args.customPath;
                try
                {
                    shape.toImage(args.stream, options.getImageOptions());
                }
                finally
                {
                    // The stream is closed even when toImage throws, and the exception still
                    // reaches collectImages.
                    m_Writer.streamAdapter.closeStream(args);
                }
            }
        }
        else
        {
           
            // Other save formats render into memory and store the bytes under a relative key.
            com.aspose.gridweb.internal.helpers.MemoryStream stream = new com.aspose.gridweb.internal.helpers.MemoryStream();

            // A fresh ImageRenderOptions object carries only the format settings chosen below, not
            // the full image options.
            ImageRenderOptions optns = new ImageRenderOptions();

                if (options.getImageOptions().getImageType() != 68)
                {
                    optns.setImageFormat(format);
                    optns.setSaveFormat(format);
            }
                else
                {
                    optns.setImageType(68);
                    optns.setSaveFormatType(28);
                }

            shape.toImage(stream, optns);

            byte[] data = stream.toArray();

            // Key is prefix, folder with backslashes turned into slashes, then file name; for
            // example "out/", "img\\" and "a.png" give "out/img/a.png".
            saveContext.getFiles().put(pathPrefix
                + com.aspose.gridweb.internal.helpers.StringUtil.replace(imagesFolder, "\\", "/") + imageFileName, data);
        }
    }

    /**
     * Highest row index that has content: the last row with content or visible styling, possibly
     * raised by the last merged area and by shape extents. The result is 0 when nothing is found.
     */
    private int computeMaxRow()
    {
        int ret = 0;

        SheetModel cells = m_Sheet.getCells();

        // Walks row records from the end; the first row that is non-blank or carries a visible
        // style fixes ret and ends the walk.
        int idx = cells.getRows().getCount() - 1;
        while (idx >= 0)
        {
            SheetRow sheetRow = cells.getRows().getByIndex(idx);

            if (sheetRow.isBlank() && !hasVisibleCellStyle(sheetRow))
            {
                idx -= 1;
                continue;
            }
            ret = sheetRow.getIndex();
            break;
        }
        
        // Only the last merged area in the list is examined. Its end row replaces ret when that
        // end is larger and within the sheet's maximum row index; for example ret 10 and an area
        // ending at 14 give 14.
        MergedCellList mergedCells = m_Sheet.getCells().mergedCells;
        if (mergedCells != null && mergedCells.getCount() > 0)
        {
            CellStyle rng = mergedCells.get(mergedCells.getCount() - 1);
            if ((ret < rng.endRow) && (rng.endRow <= m_Sheet.getCells().getMaxRowIndex()))
                ret = rng.endRow;
        }

        // Every non-comment shape can raise ret to its lower-right row. A shape whose lower-right
        // row cannot be read contributes 0 and so never raises ret.
        ShapeList shapes = m_Sheet.getShapes();
        if (shapes != null && shapes.getCount() > 0)
        {           
            DrawingShape shape = null;
            boolean counts = true;
            int end = shapes.getCount();
            for (int n = 0; n < end; n++)
	        { 
                counts = true;
		        shape = shapes.get(n);
                    int lowerRightRow = 0;
                    try
                    {
                        if ((shape instanceof CommentShape) == false)
                            lowerRightRow=shape.getLowerRightRow();
                        else
		            counts = false;
                    }
                    catch (Exception ex)
                    {
                        if (shape.isHidden())
                            counts = false;
                    }
		        
                     if (counts == true)
                { if(lowerRightRow > ret)
                        ret = lowerRightRow;
                }
	            
	        }
	    }

        return ret;
    }
    /**
     * True when any styled cell in the row has a style that differs visibly from the workbook
     * default format, so a blank but formatted row still counts as content.
     */
    private boolean hasVisibleCellStyle(SheetRow row)
    {
        for (SheetCell cell : (Iterable<SheetCell>) row)
            if (cell.hasStyle() && HtmlExportHelper.isStyleVisible(cell.getStyle(), m_Sheet.workbook.getDefaultFormat()))
                return true;

        return false;
    }

    /**
     * Highest column index to emit. For each row the rightmost deciding cell is found, including
     * text overflowing into empty neighbours; merged areas and shapes can raise the result
     * further.
     */
    private int computeMaxColumn() throws Exception
    {
        int ret = 0;
        int idx = 0;

        SheetModel cells = m_Sheet.getCells();
        for (int i = 0; i < cells.getRows().getCount(); i++ )
        {
            SheetRow sheetRow = cells.getRows().getByIndex(i);

            // Cells are scanned right to left, and the first cell that decides the row ends the
            // inner loop, so only the rightmost such cell per row matters.
            for (idx = sheetRow.getCellCount() - 1; idx >= 0; idx-- )
            {
                SheetCell cell = sheetRow.getCellByIndex(idx);

                CellFormat style = cell.getStyle();

                // Type 3 cells count only with a style visible against the writer's default style;
                // otherwise the scan moves one cell to the left.
                if (cell.getType() == 3)
                {
                    if (style != null)
                        if (HtmlExportHelper.isStyleVisible(style, m_Writer.getDefaultStyle()))
                        {
                            if (ret < cell.getColumn())
                                ret = cell.getColumn();

                            break;
                        }


                    continue;
                }

                // Any other cell type decides the row at its own column, possibly moved further
                // right by overflow below.
                int colIdx = cell.getColumn();

                // unwrapped text may overflow into the following empty cells
                if ((!style.isTextWrapped()) && (cell.getType() == 5))
                {
                    // Text width is the sum of measured runs for rich text, the widest line for
                    // multi-line text, or the single measured string otherwise.
                    int textWidth = 0;
                    String value = cell.getStringValue(); 
                    if (cell.isRichText())
                    {
                        ArrayList runs = cell.getRuns();
                        for (int u = 0; u < runs.size(); u++ )
                        {
                            TextRun run = (TextRun) runs.get(u);

                            // Measuring stores the width on each run as a side effect.
                            run.width = m_Writer.getTextMeasurer().measureRun(run.font, run.text);
                            textWidth += run.width;
                        }
                    }
                    else
                    {
                        if (value.indexOf("\n") != -1)
                        {
                            String[] lines = com.aspose.gridweb.internal.helpers.StringUtil.split(value, new char[]{'\n'});

                            for (int u = 0; u < lines.length; u++ )
                            {
                                int w = m_Writer.getTextMeasurer().measureText(cell.getStyle(), lines[u]);
                                if (w > textWidth)
                                    textWidth = w;
                            }
                        }
                        else
                            textWidth = m_Writer.getTextMeasurer().measureText(cell.getStyle(), value);
                    }
                    // Overflow walk. Example: text 150 px in a 64 px column with 64 px neighbours:
                    // after the first neighbour 128 is not over 150, after the second 192 is, so
                    // colIdx ends two columns to the right.
                    int colWidth = getColumnWidth(colIdx);
                    if (textWidth > colWidth)
                    {
                        SheetCell nextCell = null;
                        if (cell != null)
                        {
                            // The next cell is fetched only below column 255 for settings version
                            // 0, or below 16383 for version 1; with any other version there is no
                            // overflow.
                            if ((cell.owner.getWorkbook().getSettings().getVersion() == 0)
                                && (cell.getColumn() < 255))
                                nextCell = m_Sheet.getCells().getCell(cell.getRow(), cell.getColumn() + 1);
                            else if ((cell.owner.getWorkbook().getSettings().getVersion() == 1)
                                && (cell.getColumn() < 16383))
                                nextCell = m_Sheet.getCells().getCell(cell.getRow(), cell.getColumn() + 1);
                        }

                        int totalPixel = 0;
                        ColumnInfo col = null;
                        // The walk continues only into cells with a null value whose style allows
                        // the overflow.
                        while ((nextCell != null) && (HtmlExportHelper.canOverflowInto(cell.getStyle(), nextCell.getStyle()))
                            && (null == nextCell.getValue()))
                        {
                            col = m_Sheet.getCells().findColumn(nextCell.getColumn());
                            if (null == col)
                            {
                                // Columns without a record add the sheet's standard width.
                                totalPixel += m_Sheet.getCells().getStandardWidthPixels();
                            }
                            else
                            {
                                totalPixel += col.getWidthPixels(true);
                            }                                                
                                                    
                            // colIdx advances before the checks, so the cell that completes the
                            // width is included.
                            colIdx = nextCell.getColumn();
                            if ((totalPixel + colWidth) > textWidth)
                                break;
                            else if (nextCell.getColumn() >= (getSheet().workbook.getSettings().getVersion() == 0 ? 255 : 16383))
                                break;
                            else
                                nextCell = m_Sheet.getCells().getCell(nextCell.getRow(), nextCell.getColumn() + 1);
                        }
                    }
                }

                if (ret < colIdx)
                    ret = colIdx;

                // Ends the row scan after the first cell that is not type 3, whether or not
                // overflow happened.
                break;
            }
            
        }

        // A merged area raises ret to its end column when its bottom-right cell has a visible
        // style and that end is not the version's last column index (255 or 16383).
        MergedCellList mergedCells = m_Sheet.getCells().mergedCells;
        if (mergedCells != null)
        {
            for (int i = 0; i < mergedCells.getCount(); i++ )
            {
                CellStyle rng = mergedCells.get(i);

                if (isEndCellStyleVisible(rng) && (ret < rng.endColumn) && (((getSheet().workbook.getSettings().getVersion() == 0)
                    && (rng.endColumn != 255)) || ((getSheet().workbook.getSettings().getVersion() == 1)
                    && (rng.endColumn != 16383))))
                    ret = rng.endColumn;
            }
        }

        // Non-comment shapes with non-zero width and height raise ret to their lower-right column,
        // clamped to 16383.
        ShapeList shapes = m_Sheet.getShapes();
        if (shapes != null && shapes.getCount() > 0)
        {           
             DrawingShape shape =null;
            int end = shapes.getCount();
            for (int n = 0; n < end; n++)
	        {
                shape = shapes.get(n);                                   
                 if (!((shape instanceof CommentShape) ) && (shape.getSize().getWidth() != 0 && shape.getSize().getHeight() != 0))
                     {
                     int fcol = shape.getLowerRightColumn();
                      if (fcol > ret)
                     {
                       ret = fcol > 16383 ? 16383 : fcol;                        
                    }
                }
                                        
            }
        }

        return ret;
    }

    /**
     * Visibility is judged against the workbook default format using the style of the area's
     * bottom-right cell.
     */
    private boolean isEndCellStyleVisible(CellStyle rng)
    {
        return HtmlExportHelper.isStyleVisible(m_Sheet.getCells().getCell(rng.endRow, rng.endColumn).getStyle()
        , m_Sheet.workbook.getDefaultFormat());
    }

    /**
     * Builds a run of one column from its record; width comes through the width cache.
     */
    private ColumnRun toColumnRun(ColumnInfo column)
    {
        ColumnRun run = new ColumnRun();
        run.index = column.getIndex();
        run.flags = column.getFlags();
        run.styleIndex = column.getStyleIndex();
        run.width = getColumnWidth(column.getIndex());
        
        // Hidden columns get width 0, so with a non-zero standard width they never count as
        // default.
        if ((column.isHidden()))
        {
            run.hidden = true;
            run.width = 0;
        }
        
        // Flags 15 combined with the standard width marks the run as default.
        if ((column.getFlags() == 15)&&(run.width==m_Sheet.getCells().getStandardWidthPixels()))
            run.isDefault = true;

        return run;
    }

    /**
     * Run for a column with no record: flags 15, the workbook's default style index and the
     * standard width, always marked default.
     */
    private ColumnRun defaultColumnRun(int idx)
    {
        ColumnRun run = new ColumnRun();
        run.index = idx;
        run.flags = 15;
        run.styleIndex = m_Sheet.getWorkbookData().getDefaultStyleIndex();
        run.width = m_Sheet.getCells().getStandardWidthPixels();
        run.isDefault = true;

        return run;
    }

    /**
     * A negative index from findIndex means the column has no record, so a default run is built
     * for it.
     */
    private ColumnRun columnRunAt(int idx)
    {
        int cidx = m_Sheet.getCells().getColumns().findIndex(idx);
        return ((cidx < 0) ? defaultColumnRun(idx) : toColumnRun(m_Sheet.getCells().getColumns().getByIndex(cidx)));
    }

    /**
     * Merges consecutive columns 0..m_LastColumn into runs. When hidden columns are skipped, the
     * columns on either side of a hidden one are compared directly and may join one run.
     */
    private void buildColumnRuns()
    {
        ColumnRun previous = null;
        for (int i = 0; i <= m_LastColumn; i++ )
        {
            ColumnRun current = columnRunAt(i);
            if (current.hidden && m_Writer.getOptions().getHiddenColDisplayType() == 1)
                continue;

            if ((previous != null) && (previous.canMerge(current)))
            {
                // Each merged column raises the count of the open run by one instead of adding a
                // new run.
                previous.count += 1;
            }
            else
            {
                if (previous != null)
                    ArrayUtil.add(m_ColumnRuns, previous);

                previous = current;
            }
        }

        // Adds the final open run, which the loop never adds itself.
        if (previous != null)
            ArrayUtil.add(m_ColumnRuns, previous);
    }

    ArrayList getColumnRuns()
    {
        return m_ColumnRuns;
    }

    /**
     * Sums widths of columns 0..m_LastColumn, hidden ones included, and stores the sum as
     * m_TotalWidth.
     */
    long computeTotalWidth()
    {
        long ret = 0;

        for (int i = 0; i <= m_LastColumn; i++)
            ret = ret + getColumnWidth(i);

        m_TotalWidth = ret;
        return ret;
    }

    /**
     * Same sum without hidden columns; it overwrites the same m_TotalWidth field, so the value
     * from the later call is the one kept.
     */
    long computeVisibleWidth()
    {
        long ret = 0;

        for (int i = 0; i <= m_LastColumn; i++)
        {
            ColumnInfo column = m_Sheet.getCells().getColumns().get(i);

            if (!column.isHidden())
                ret = ret + getColumnWidth(i);
        }

        m_TotalWidth = ret;
        return ret;
    }

    /**
     * Both bounds are inclusive, so rangeWidth(2, 4) adds columns 2, 3 and 4; a start past the end
     * gives 0.
     */
    long rangeWidth(int fromIdx, int toIdx)
    {
        long ret = 0;

        for (int i = fromIdx; i <= toIdx; i++)
            ret = ret + getColumnWidth(i);

        return ret;
    }

    /**
     * Inclusive bounds like rangeWidth, skipping columns whose info is hidden.
     */
    long visibleRangeWidth(int fromIdx, int toIdx)
    {
        long ret = 0;

        for (int i = fromIdx; i <= toIdx; i++)
        {
            ColumnInfo column = m_Sheet.getCells().getColumns().get(i);

            if (!column.isHidden())
                ret = ret + getColumnWidth(i);
        }

        return ret;
    }

    long getTotalWidth()
    {
        return m_TotalWidth;
    }

    /**
     * Copies the anchors in reverse order, then sorts them. Arrays.sort on objects is stable, so
     * anchors that compare equal end up with later source anchors first.
     */
    private void buildAnchorList()
    {
        AnchorList dAnchors = m_Sheet.getAnchors();

        int cnt = dAnchors.getCount();
        if (cnt == 0)
        {
            m_Anchors = null;
            return ;
        }

        CellAnchor[] sorted = new CellAnchor[cnt];

        int idx = 0;

        for (int i = cnt - 1; i >= 0; i-- )
        {
            CellAnchor anchor = dAnchors.get(i);
            sorted[idx++] = anchor;
        }

        Arrays.sort(sorted, new AnchorComparator());
        m_Anchors = new ArrayList(cnt);

        for (int v = 0; v < cnt; v++)
            ArrayUtil.add(m_Anchors, sorted[v]);

    }

    /**
     * Keeps the areas of the writer's range anchors that parse successfully and name this sheet
     * (compared case-insensitively), sorted by AreaComparator. When none match, m_Ranges keeps its
     * null value from the constructor.
     */
    private void buildRangeList()
    {
        ArrayList rangeAnchors = m_Writer.getRangeAnchors();

        int cnt = rangeAnchors.size();
        if (cnt == 0)
        {
            m_Ranges = null;

            return ;

        }

        CellStyle[] sorted = new CellStyle[cnt];

        int idx = 0;

        for (int i = 0; i < cnt; i++ )
        {
            String refSheetName = null;
            CellStyle refRGN = null;

            CellAnchor anchor = (CellAnchor)rangeAnchors.get(i);

            String[] _refSheetName = new String[]{refSheetName};

            CellStyle[] _refRGN = new CellStyle[]{refRGN};

            // outputs the referenced sheet name and area through the one-element arrays
            boolean parsed = HtmlExportHelper.tryParseAnchor(m_Writer.book.getWorksheets(), anchor
                , _refSheetName, _refRGN);

            refSheetName = _refSheetName[0]; refRGN = _refRGN[0];

            if (!(parsed && com.aspose.gridweb.internal.helpers.StringUtil.equalsIgnoreCase(refSheetName
                , m_Sheet.getName())))
                continue;

            sorted[idx] = refRGN;
            idx += 1;
        }

        if (idx == 0)
            return;

        // Only the filled prefix 0..idx is sorted; the rest of the array holds nulls.
        Arrays.sort(sorted, 0, idx, new AreaComparator());
        m_Ranges = new ArrayList(idx);

        for (int v = 0; v < idx; v++)
            ArrayUtil.add(m_Ranges, sorted[v]);

    }

    /**
     * clipMergedAreas stops at the first area starting below the row, so it depends on this sort
     * putting areas in start-row order.
     */
    private void buildMergedAreas()
    {
        MergedCellList mergedCells = m_Sheet.getCells().mergedCells;

        int cnt = mergedCells.getCount();
        if (cnt == 0)
        {
            m_MergedAreas = null;

            return ;

        }

        CellStyle[] sorted = new CellStyle[cnt];

        for (int i = 0; i < cnt; i++ )
            sorted[i] = mergedCells.get(i);

        Arrays.sort(sorted, new AreaComparator());
        m_MergedAreas = new ArrayList(cnt);

        for (int v = 0; v < cnt; v++)
            ArrayUtil.add(m_MergedAreas, sorted[v]);

    }

    /**
     * Moves merged areas covering the clip's row into clip.mergedAreas. Areas ending above that
     * row are removed for good, which is why rows must be clipped in ascending order. Example:
     * areas over rows 0-1 and 3-4, row 2: the first is removed, the second stops the loop, and the
     * clip gets an empty list.
     */
    private void clipMergedAreas(RowClip clip)
    {
        if (m_MergedAreas == null)
            return;

        int rowIdx = clip.getRowIndex();
        int itmCnt = m_MergedAreas.size();
        clip.mergedAreas = new ArrayList(itmCnt);

        ArrayList toRemove = new ArrayList(itmCnt);

        for (int i = 0; i < itmCnt; i++)
        {
            CellStyle rng = (CellStyle)m_MergedAreas.get(i);
            if ((rowIdx >= rng.startRow) && (rowIdx <= rng.endRow))
                ArrayUtil.add(clip.mergedAreas, rng);
            else 
                if (rowIdx < rng.startRow)
                break;
            else 
                if (rowIdx > rng.endRow)
                ArrayUtil.add(toRemove, rng);
            
        }

        // Removal happens after the loop so that indices stay valid while scanning.
        for (int i = 0; i < toRemove.size(); i++)
            m_MergedAreas.remove(toRemove.get(i));

        // Null marks exhaustion, so later clips return early and leave clip.mergedAreas unset.
        if (m_MergedAreas.size() == 0)
            m_MergedAreas = null;

    }

    /**
     * Same covering, stop and prune logic as clipMergedAreas, applied to the range areas.
     */
    private void clipRanges(RowClip clip)
    {
        if (m_Ranges == null)
            return;

        int rowIdx = clip.getRowIndex();
        int itmCnt = m_Ranges.size();
        clip.ranges = new ArrayList(itmCnt);

        ArrayList toRemove = new ArrayList(itmCnt);

        for (int i = 0; i < itmCnt; i++)
        {
            CellStyle rng = (CellStyle)m_Ranges.get(i);
            if ((rowIdx >= rng.startRow) && (rowIdx <= rng.endRow))
                ArrayUtil.add(clip.ranges, rng);
            else 
                if (rowIdx < rng.startRow)
                break;
            else 
                if (rowIdx > rng.endRow)
                ArrayUtil.add(toRemove, rng);
            
        }

        for (int i = 0; i < toRemove.size(); i++)
            m_Ranges.remove(toRemove.get(i));

        if (m_Ranges.size() == 0)
            m_Ranges = null;

    }
    
    /**
     * Same logic as clipMergedAreas, using each anchor's area.
     */
    private void clipAnchors(RowClip clip)
    {
        if (m_Anchors == null)
            return;

        int rowIdx = clip.getRowIndex();
        int itmCnt = m_Anchors.size();
        clip.anchors = new ArrayList(itmCnt);
        ArrayList toRemove = new ArrayList(itmCnt);
        for (int i = 0; i < itmCnt; i++)
        {
            CellAnchor anchor = (CellAnchor)m_Anchors.get(i);
            CellStyle rng = anchor.getArea();
            if (rowIdx >= rng.startRow && rowIdx <= rng.endRow)
                    ArrayUtil.add(clip.anchors, anchor);
            else if (rowIdx < rng.startRow)
                break;
            else if (rowIdx > rng.endRow)
                    ArrayUtil.add(toRemove, anchor);
        }

        for (int i = 0; i < toRemove.size(); i++)
            m_Anchors.remove(toRemove.get(i));

        if (m_Anchors.size() == 0)
            m_Anchors = null;

    }

    /**
     * Moves into the clip the pictures starting on this row, plus pictures starting lower whose
     * top-left cell lies inside a merged area covering this row. Pictures starting above the row
     * are discarded.
     */
    private void clipPictures(RowClip clip)
    {
        if (m_Pictures == null)
            return;

        int rowIdx = clip.getRowIndex();
        int itmCnt = m_Pictures.size();
        clip.pictures = new ArrayList(itmCnt);
        ArrayList toRemove = new ArrayList(itmCnt);

        for (int i = 0; i < itmCnt; i++)
        {
            PictureItem picture = (PictureItem)m_Pictures.get(i);
            if ((rowIdx == picture.getFirstRow()))
            {
                ArrayUtil.add(toRemove, picture);
                ArrayUtil.add(clip.pictures, picture);
            }
            else if ((rowIdx < picture.getFirstRow()))
            {
                // Without merged areas for this row, the first picture starting lower ends the
                // scan.
                if (clip.mergedAreas == null)
                    break;

                for (int j = 0; j < clip.mergedAreas.size(); j++)
                {
                    CellStyle rng = (CellStyle)clip.mergedAreas.get(j);
                    // The conditions reduce to the area containing the picture's first row and
                    // first column. Example: an area over rows 2-4 and columns 1-3 with a picture
                    // at row 3, column 2 puts the picture into the clip of row 2.
                    if ((rng.startRow <= picture.getFirstRow()) && ((rng.endRow >= picture.getLastRow()) || ((rng.endRow >= picture.getFirstRow()) && (rng.endRow < picture.getLastRow())))
                        && (rng.startColumn <= picture.getFirstColumn()) && (rng.endColumn >= picture.getLastColumn() || (rng.endColumn < picture.getLastColumn() && rng.endColumn >= picture.getFirstColumn())))
                    {
                        ArrayUtil.add(toRemove, picture);
                        ArrayUtil.add(clip.pictures, picture);
                    }
                }
            }
            else if (rowIdx > picture.getFirstRow())
                ArrayUtil.add(toRemove, picture);

        }

        for (int i = 0; i < toRemove.size(); i++)
            m_Pictures.remove(toRemove.get(i));

        if (m_Pictures.size() == 0)
            m_Pictures = null;

    }

    /**
     * The call order matters: clipPictures reads the clip.mergedAreas that clipMergedAreas has
     * just set.
     */
    RowClip createClip(SheetRow sheetRow, int fromColumn)
    {
        RowClip ret = new RowClip(m_Writer, this, sheetRow, fromColumn, m_Writer.getOptions(), m_OutputPath);

        clipMergedAreas(ret);
        clipAnchors(ret);
        clipRanges(ret);
        clipPictures(ret);

        return ret;
    }

    /**
     * toIdx is exclusive here, unlike rangeWidth: intRangeWidth(2, 4) adds columns 2 and 3 only.
     */
    int intRangeWidth(int fromIdx, int toIdx)
    {
        int width = 0;

        // toIdx is exclusive
        for (int i = fromIdx; i < toIdx; i++)
            width += getColumnWidth(i);

        return width;
    }

    /**
     * Serves widths from the cache; on a miss it asks the sheet and stores the result, so repeated
     * width sums cost one lookup per column.
     */
    int getColumnWidth(int columnIndex)
    {
        Object value = m_WidthCache.get(columnIndex);
        if (value != null)
            return (Integer) value;

        int width = m_Sheet.getCells().getColumnWidthPixel(columnIndex);
        m_WidthCache.put(columnIndex, width);

        return width;
    }
}
