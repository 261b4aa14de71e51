/*
 * Keeps one workspace's color-matching data on the device and tracks what still has to reach the
 * cloud. Factory color cards, formulas, pigments and calibration points are JSON arrays in a
 * per-workspace SharedPreferences file. The pantoneC overrides are a JSON file with a backup copy.
 * Measurement and correction records live in LocalMeasurementStore and LocalCorrectionStore. Edits
 * bump a shared or personal change counter and set dirty flags; the sync side exports through
 * exportCloudSnapshot and exportPersonalMeasurementRecords, clears the flags through the
 * mark*SyncSuccess methods, and feeds remote data back through the merge* methods with dirty
 * tracking off. Every public method that writes is @Synchronized on the instance, and parsed lists
 * stay cached until their save method replaces them.
 */
package com.obnevik.colormatch

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * workspaceId selects the storage: the LOCAL_WORKSPACE_ID default uses the unscoped legacy prefs
 * and file names, and any other id gets names built from stableWorkspaceKey. canAdoptLegacyData
 * lets a scoped workspace copy the legacy data once during construction. onDirty runs after
 * committed writes that raise a dirty flag, which can already happen inside init when a migration
 * moves records that were still unsynced.
 */
class LocalHaocaiRepository(
    context: Context,
    val workspaceId: String = LOCAL_WORKSPACE_ID,
    canAdoptLegacyData: Boolean = false,
    private val onDirty: (() -> Unit)? = null
) {
    private val appContext = context.applicationContext
    /**
     * Hashed form of workspaceId. It names the scoped prefs file and pantoneC files, is passed to
     * both record stores, and is written into the legacy prefs to mark which workspace adopted
     * that data.
     */
    private val workspaceKey = stableWorkspaceKey(workspaceId)
    /**
     * For a workspaceId such as "team-a" the name is SCOPED_PREFS_PREFIX followed by the 24 hex
     * characters from stableWorkspaceKey. Only the anonymous local workspace shares
     * LEGACY_PREFS_NAME with the unscoped data that adoptLegacyDataOnce reads.
     */
    private val prefsName = if (workspaceId == LOCAL_WORKSPACE_ID) {
        LEGACY_PREFS_NAME
    } else {
        SCOPED_PREFS_PREFIX + workspaceKey
    }
    private val prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    private val measurementStore = LocalMeasurementStore(appContext, workspaceKey)
    private val correctionStore = LocalCorrectionStore(appContext, workspaceKey)
    /**
     * Same scoping as prefsName: the local workspace keeps the unsuffixed file names, which are
     * also the source that adoptLegacyDataOnce copies from.
     */
    private val pantoneCFileName = if (workspaceId == LOCAL_WORKSPACE_ID) {
        PANTONE_C_FILE_NAME
    } else {
        "pantone-c-colors-$workspaceKey.json"
    }
    private val pantoneCBackupFileName = if (workspaceId == LOCAL_WORKSPACE_ID) {
        PANTONE_C_BACKUP_FILE_NAME
    } else {
        "pantone-c-colors-$workspaceKey.backup.json"
    }
    private val pantoneCFile = File(appContext.filesDir, pantoneCFileName)
    private val pantoneCBackupFile = File(appContext.filesDir, pantoneCBackupFileName)

    // In-memory caches, refreshed whenever the backing data is saved.
    @Volatile private var factoryColorCardsCache: List<ColorCard>? = null
    /**
     * Holds bundled plus saved factory cards, and factoryColorSearchIndexCache is built from it.
     * saveFactoryColorCards nulls both, so they are rebuilt from the new saved list on the next
     * read.
     */
    @Volatile private var mergedFactoryColorCardsCache: List<ColorCard>? = null
    @Volatile private var factoryColorSearchIndexCache: FactoryColorSearchIndex? = null
    /**
     * Holds only the overrides loaded from pantoneCFile, not the bundled list. An empty list here
     * is a real cached value that skips file reads, which clearPantoneCColors relies on.
     */
    @Volatile private var pantoneCCache: List<ColorCard>? = null
    /**
     * Parsed formula list in the stored order that saveFormulas writes (colorNo, then version);
     * null until the first read.
     */
    @Volatile private var formulasCache: List<Formula>? = null
    /**
     * Changed only through withoutDirtyTracking. While true, persistJson and markDirty still write
     * data but raise no dirty flags, bump no counters and skip onDirty.
     */
    private var suppressDirty = false

    /**
     * Adoption runs before the two migrations, so legacy measurement and correction arrays it
     * copies into the scoped prefs are moved into the record stores in the same construction. Each
     * migration is guarded by its own flag in prefs, so later constructions skip it.
     */
    init {
        if (canAdoptLegacyData && workspaceId != LOCAL_WORKSPACE_ID) {
            adoptLegacyDataOnce()
        }
        migrateLegacyMeasurementRecords()
        migrateLegacyCorrectionRecords()
    }

    /**
     * True when either side has unsynced work; it reads the split flags and the measurement store,
     * never the aggregate KEY_DIRTY alone.
     */
    val hasPendingChanges: Boolean
        get() = hasPendingSharedChanges || hasPendingPersonalChanges

    /**
     * Falls back to the aggregate KEY_DIRTY when the split flag was never written, so data saved
     * before the flags were split still counts as dirty.
     */
    val hasPendingSharedChanges: Boolean
        get() = prefs.getBoolean(KEY_DIRTY_SHARED, prefs.getBoolean(KEY_DIRTY, false))

    /**
     * Personal work counts as pending whenever the measurement store reports unsent records, even
     * if the flag in prefs is clear.
     */
    val hasPendingPersonalChanges: Boolean
        get() = measurementStore.hasPending() ||
            prefs.getBoolean(KEY_DIRTY_PERSONAL, prefs.getBoolean(KEY_DIRTY, false))

    /**
     * Last revision stored by markSharedSyncSuccess, clamped to zero or more; 0 when the workspace
     * never synced.
     */
    val remoteRevision: Int
        get() = prefs.getInt(KEY_REMOTE_REVISION, 0)

    val lastSyncAt: Long
        get() = prefs.getLong(KEY_LAST_SYNC_AT, 0L)

    val lastSyncError: String
        get() = prefs.getString(KEY_LAST_SYNC_ERROR, "").orEmpty()

    val localChangeVersion: Long
        get() = prefs.getLong(KEY_LOCAL_CHANGE_VERSION, 0L)

    /**
     * The split counters start from the aggregate localChangeVersion when absent, so both sides
     * begin at the same number after older data is opened.
     */
    val sharedChangeVersion: Long
        get() = prefs.getLong(KEY_SHARED_CHANGE_VERSION, localChangeVersion)

    val personalChangeVersion: Long
        get() = prefs.getLong(KEY_PERSONAL_CHANGE_VERSION, localChangeVersion)

    /**
     * Cursor of the last downloaded measurement page, written only by
     * updateMeasurementRemoteCursor.
     */
    val measurementRemoteUpdatedAt: Long
        get() = prefs.getLong(KEY_MEASUREMENT_REMOTE_UPDATED_AT, 0L)

    val measurementRemoteId: String
        get() = prefs.getString(KEY_MEASUREMENT_REMOTE_ID, "").orEmpty()

    /**
     * When a version is given, that one number is compared with both the shared and the personal
     * counter. Without one, each counter is compared with itself, so both sides become clean
     * unless the measurement store still has pending records.
     */
    @Synchronized
    fun markSyncSuccess(revision: Int, syncedChangeVersion: Long? = null) {
        // Without a version, each side counts as synced up to its own counter.
        markSharedSyncSuccess(revision, syncedChangeVersion ?: sharedChangeVersion)
        markPersonalSyncSuccess(syncedChangeVersion ?: personalChangeVersion)
    }

    /**
     * syncedChangeVersion is the sharedChangeVersion that the uploaded snapshot reflected.
     * Example: the snapshot was exported at version 5, and the user edited during the upload so
     * the counter reached 6; success with 5 leaves the shared flag set and keeps the deletion
     * journal, so the next upload carries the edit.
     */
    @Synchronized
    fun markSharedSyncSuccess(revision: Int, syncedChangeVersion: Long) {
        val sharedStillDirty = sharedChangeVersion != syncedChangeVersion
        val editor = prefs.edit()
            .putBoolean(KEY_DIRTY_SHARED, sharedStillDirty)
            .putInt(KEY_REMOTE_REVISION, revision.coerceAtLeast(0))
            .putLong(KEY_LAST_SYNC_AT, System.currentTimeMillis())
            .remove(KEY_LAST_SYNC_ERROR)
        // The deletion journal is removed only when the shared side is fully synced, because
        // mergeCloudSnapshot still reads it to filter remote copies of items deleted after the
        // export.
        if (!sharedStillDirty) {
            editor.remove(KEY_SHARED_DELETION_JOURNAL)
        }
        editor.apply()
        // Runs after apply(); SharedPreferences updates its in-memory values at once, so the
        // recomputation already sees the flag written above.
        refreshAggregateDirty()
    }

    /**
     * syncedRecordIds go to measurementStore.markClean before the pending check, so records
     * confirmed by the upload stop counting. The personal flag stays set if the store still has
     * pending records or the counter moved past syncedChangeVersion.
     */
    @Synchronized
    fun markPersonalSyncSuccess(
        syncedChangeVersion: Long,
        syncedRecordIds: List<String> = emptyList()
    ) {
        measurementStore.markClean(syncedRecordIds)
        val personalStillDirty = measurementStore.hasPending() ||
            personalChangeVersion != syncedChangeVersion
        prefs.edit()
            .putBoolean(KEY_DIRTY_PERSONAL, personalStillDirty)
            .putLong(KEY_LAST_SYNC_AT, System.currentTimeMillis())
            .remove(KEY_LAST_SYNC_ERROR)
            .apply()
        refreshAggregateDirty()
    }

    /**
     * The cursor never moves back: an older updatedAt is ignored, while an equal one replaces the
     * id. Example: with 1000 stored, a call with 900 does nothing, and a call with 1000 and id
     * "r2" stores "r2". Negative times are stored as 0.
     */
    @Synchronized
    fun updateMeasurementRemoteCursor(updatedAt: Long, id: String) {
        if (updatedAt < measurementRemoteUpdatedAt) return
        prefs.edit()
            .putLong(KEY_MEASUREMENT_REMOTE_UPDATED_AT, updatedAt.coerceAtLeast(0L))
            .putString(KEY_MEASUREMENT_REMOTE_ID, id.trim())
            .apply()
    }

    /**
     * Keeps at most the first 500 characters and leaves dirty flags and counters untouched, so the
     * failed work stays pending. The next successful mark*SyncSuccess call removes the message.
     */
    @Synchronized
    fun markSyncError(message: String) {
        prefs.edit().putString(KEY_LAST_SYNC_ERROR, message.take(500)).apply()
    }

    // Bundled reference colors are intentionally not duplicated into SharedPreferences.
    // Only user-owned enterprise records are synchronized and persisted.
    val factoryColorCards: List<ColorCard>
        @Synchronized
        get() {
            // Combines the bundled standard colors and the saved enterprise cards through
            // FactoryColorCatalog.merge once, then reuses the result until saveFactoryColorCards
            // clears the cache.
            mergedFactoryColorCardsCache?.let { return it }
            return FactoryColorCatalog.merge(
                BundledColorBooks.haocaiStandard(appContext),
                savedFactoryColorCards()
            ).also { mergedFactoryColorCardsCache = it }
        }

    /**
     * Counts only saved enterprise cards; the bundled count is bundledFactoryColorCount.
     */
    val enterpriseFactoryColorCount: Int
        @Synchronized get() = savedFactoryColorCards().size

    /**
     * Only saved cards are uploaded; bundled colors come from BundledColorBooks on every device
     * instead.
     */
    @Synchronized
    fun syncableFactoryColorCards(): List<ColorCard> = savedFactoryColorCards()

    @Synchronized
    fun searchFactoryColorCards(query: String): List<ColorCard> {
        // The index is built lazily from factoryColorCards on the first search and again after any
        // saveFactoryColorCards call.
        val index = factoryColorSearchIndexCache ?: FactoryColorSearchIndex(factoryColorCards).also {
            factoryColorSearchIndexCache = it
        }
        return index.search(query)
    }

    val ralK7Colors: List<ColorCard>
        get() = BundledColorBooks.ralK7(appContext)

    val pantoneCColors: List<ColorCard>
        @Synchronized
        get() {
            // Bundled entries go in first, and overrides replace them by colorNo while keeping the
            // bundled position. Override codes missing from the bundled list are appended at the
            // end. The merged list is rebuilt on every read.
            val merged = linkedMapOf<String, ColorCard>()
            BundledColorBooks.pantoneC(appContext).forEach { merged[it.colorNo] = it }
            loadPantoneCColors().forEach { merged[it.colorNo] = it }
            return merged.values.toList()
        }

    val pantoneUColors: List<ColorCard>
        get() = BundledColorBooks.pantoneU(appContext)

    val expandedReferenceColors: List<ColorCard>
        get() = ExpandedColorBooks.all(appContext)

    /**
     * Counts only stored overrides, not the merged book.
     */
    val pantoneCOverrideCount: Int
        @Synchronized get() = loadPantoneCColors().size

    /**
     * ralK7Colors entries come before factory cards; the pantoneC, pantoneU and expanded books are
     * not part of this list.
     */
    val colorCards: List<ColorCard>
        @Synchronized get() = ralK7Colors + factoryColorCards

    /**
     * Builds ten catalog entries on each read. The first four take their counts from live lists,
     * so the factory and pantoneC counts follow saved data. The other six use fixed
     * ExpandedColorBooks constants. Every entry has isFree = true.
     */
    val colorBooks: List<ColorBook>
        @Synchronized get() = listOf(
            ColorBook(
                id = "haocai-free",
                title = FACTORY_COLLECTION_NAME,
                summary = "好彩标准参考色 + 本厂实测色卡",
                accentHex = "#1E73FF",
                colorCount = factoryColorCards.size,
                isFree = true
            ),
            ColorBook(
                id = "ral-k7",
                title = "劳尔 RAL K7",
                summary = "内置完整参考数据，${ralK7Colors.size} 个色号",
                accentHex = "#F15A24",
                colorCount = ralK7Colors.size,
                isFree = true
            ),
            ColorBook(
                id = "pantone-c",
                title = "潘通 C卡",
                summary = "Solid Coated 内置参考版，${pantoneCColors.size} 色",
                accentHex = "#38439A",
                colorCount = pantoneCColors.size,
                isFree = true
            ),
            ColorBook(
                id = "pantone-u",
                title = "潘通 U卡",
                summary = "Solid Uncoated 内置参考版，${pantoneUColors.size} 色",
                accentHex = "#8E63CE",
                colorCount = pantoneUColors.size,
                isFree = true
            ),
            ColorBook(
                id = "ncs",
                title = "瑞士 NCS 色卡",
                summary = "内置 Lab 参考数据",
                accentHex = "#333333",
                colorCount = ExpandedColorBooks.NCS_COUNT,
                isFree = true
            ),
            ColorBook(
                id = "cp4",
                title = "多乐士 CP4 调色系统",
                summary = "内置 Lab 参考数据",
                accentHex = "#35A853",
                colorCount = ExpandedColorBooks.DULUX_CP4_COUNT,
                isFree = true
            ),
            ColorBook(
                id = "nippon-1988",
                title = "立邦 1988 色卡",
                summary = "内置 Lab 参考数据",
                accentHex = "#E53935",
                colorCount = ExpandedColorBooks.NIPPON_1988_COUNT,
                isFree = true
            ),
            ColorBook(
                id = "cbcc",
                title = "CBCC 色卡",
                summary = "内置 Lab 参考数据",
                accentHex = "#F59E0B",
                colorCount = ExpandedColorBooks.CBCC_COUNT,
                isFree = true
            ),
            ColorBook(
                id = "red-lion",
                title = "红狮色卡",
                summary = "内置 Lab 参考数据",
                accentHex = "#B91C1C",
                colorCount = ExpandedColorBooks.RED_LION_COUNT,
                isFree = true
            ),
            ColorBook(
                id = "qise",
                title = "祈色 GSB05-1426-2001",
                summary = "内置 Lab 参考数据",
                accentHex = "#7C3AED",
                colorCount = ExpandedColorBooks.QISE_COUNT,
                isFree = true
            )
        )

    /**
     * Merges into the stored overrides only: incoming colors replace stored ones with the same
     * colorNo, and the result is saved sorted by pantoneCodeComparator. The returned count is of
     * the full merged book, bundled entries included. An empty input returns that count without
     * writing or marking dirty.
     */
    @Synchronized
    fun mergePantoneCColors(colors: List<ColorCard>): Int {
        if (colors.isEmpty()) return pantoneCColors.size

        val merged = linkedMapOf<String, ColorCard>()
        loadPantoneCColors().forEach { merged[it.colorNo] = it }
        colors.forEach { merged[it.colorNo] = it }
        savePantoneCColors(merged.values.sortedWith(PantoneCImporter.pantoneCodeComparator()))
        return pantoneCColors.size
    }

    @Synchronized
    fun clearPantoneCColors() {
        // The clearAll journal entry lets a later merge with applyPendingDeletions empty the
        // overrides even when the remote list still has them. The cache is set to an empty list
        // before the files are deleted, so loadPantoneCColors returns it without trying the
        // backup. Both files are removed, so nothing can be restored from them.
        recordSharedDeletion(COLLECTION_PANTONE_C, clearAll = true)
        pantoneCCache = emptyList()
        pantoneCFile.delete()
        pantoneCBackupFile.delete()
        markDirty(personal = false)
    }

    /**
     * Display order puts favorites first, then the most used, then sorts by colorNo. The stored
     * order from saveFormulas is colorNo, then version.
     */
    val formulas: List<Formula>
        @Synchronized
        get() = savedFormulas().sortedWith(
            compareByDescending<Formula> { it.favorite }
                .thenByDescending { it.usageCount }
                .thenBy { it.colorNo }
        )

    /**
     * Returns the stored order, without the display sort.
     */
    @Synchronized
    fun syncableFormulas(): List<Formula> = savedFormulas()

    /**
     * Normalizes before merging. A blank id gets a new UUID, and colorNo is trimmed and
     * upper-cased. Blank version and customer take defaults, and empty ingredients are parsed from
     * ratio. A missing or non-positive createdAtMillis becomes now, and updatedAtMillis is always
     * now. FormulaUpsertReducer combines it with the saved list by formulaIdentity, and the method
     * returns the reducer's stored formula.
     */
    @Synchronized
    fun upsertFormula(formula: Formula): Formula {
        val now = System.currentTimeMillis()
        val stored = formula.copy(
            id = formula.id.trim().ifBlank { UUID.randomUUID().toString() },
            colorNo = formula.colorNo.trim().uppercase(Locale.ROOT),
            version = formula.version.trim().ifBlank { "v1" },
            customer = formula.customer.trim().ifBlank { "通用" },
            ingredients = formula.ingredients.ifEmpty { FormulaImporter.parseIngredients(formula.ratio) },
            createdAtMillis = formula.createdAtMillis?.takeIf { it > 0L } ?: now,
            updatedAtMillis = now
        )
        val merged = FormulaUpsertReducer.upsert(savedFormulas(), stored, this::formulaIdentity)
        saveFormulas(merged.formulas)
        return merged.stored
    }

    /**
     * Imported formulas replace stored ones with the same formulaIdentity but keep the stored id,
     * favorite flag, usage count and positive creation time. Formulas with no match keep their own
     * values or get a fresh id and the current time. For duplicate keys within one import the last
     * content wins. Returns the stored count after saving; an empty import returns it without
     * writing.
     */
    @Synchronized
    fun mergeFormulas(imported: List<Formula>): Int {
        if (imported.isEmpty()) return formulas.size
        val merged = linkedMapOf<String, Formula>()
        savedFormulas().forEach { merged[formulaIdentity(it)] = it }
        imported.forEach { new ->
            val key = formulaIdentity(new)
            val existing = merged[key] ?: formulas.firstOrNull { formulaIdentity(it) == key }
            merged[key] = new.copy(
                id = existing?.id ?: new.id.ifBlank { UUID.randomUUID().toString() },
                favorite = existing?.favorite ?: new.favorite,
                usageCount = existing?.usageCount ?: new.usageCount,
                createdAtMillis = existing?.createdAtMillis?.takeIf { it > 0L }
                    ?: new.createdAtMillis?.takeIf { it > 0L }
                    ?: System.currentTimeMillis(),
                updatedAtMillis = System.currentTimeMillis()
            )
        }
        saveFormulas(merged.values.toList())
        return formulas.size
    }

    @Synchronized
    fun toggleFormulaFavorite(id: String): Formula? {
        // Looks up by id and returns null when none matches. The change goes through
        // upsertFormula, so updatedAtMillis is refreshed as well.
        val target = formulas.firstOrNull { it.id == id } ?: return null
        return upsertFormula(target.copy(favorite = !target.favorite))
    }

    @Synchronized
    fun markFormulaUsed(id: String): Formula? {
        // Same path as toggleFormulaFavorite: each call adds exactly one to usageCount and
        // rewrites the whole formula list.
        val target = formulas.firstOrNull { it.id == id } ?: return null
        return upsertFormula(target.copy(usageCount = target.usageCount + 1))
    }

    @Synchronized
    fun measurementRecordCount(): Int = measurementStore.count()

    /**
     * Reads from the measurement store, capped at 100 records by default. The prefs array under
     * KEY_RECORDS is removed by the migration in init.
     */
    @Synchronized
    fun records(limit: Int = RECENT_MEASUREMENT_DISPLAY_LIMIT): List<MeasurementRecord> {
        return measurementStore.all(limit)
    }

    /**
     * Closes both record stores. Prefs need no closing, and each file access here opens and closes
     * its own stream.
     */
    @Synchronized
    fun close() {
        measurementStore.close()
        correctionStore.close()
    }

    /**
     * Upserts into the measurement store and raises only the personal side.
     */
    @Synchronized
    fun saveRecord(record: MeasurementRecord) {
        measurementStore.upsertLocal(record)
        markDirty(personal = true)
    }

    /**
     * Rejects a code whose normalizeFactoryColorCode form matches a saved card and returns false
     * without writing; bundled colors are not checked. A new card gets a random id, a trimmed
     * upper-cased colorNo, a hex value from ColorMath.labToHex and isReferenceData = false. It is
     * then appended to the saved list.
     */
    @Synchronized
    fun addFactoryColorCard(colorNo: String, name: String, lab: LabColor, note: String): Boolean {
        val normalizedNo = normalizeFactoryColorCode(colorNo)
        if (savedFactoryColorCards().any { normalizeFactoryColorCode(it.colorNo) == normalizedNo }) {
            return false
        }

        val card = ColorCard(
            id = UUID.randomUUID().toString(),
            colorNo = colorNo.trim().uppercase(Locale.ROOT),
            name = name.trim(),
            source = "工厂自建色卡",
            lab = lab,
            note = note.trim().ifBlank { "工厂录入色卡" },
            collection = FACTORY_COLLECTION_NAME,
            hexColor = ColorMath.labToHex(lab),
            isReferenceData = false
        )
        val updated = savedFactoryColorCards() + card
        saveFactoryColorCards(updated)
        return true
    }

    /**
     * Cards flagged isReferenceData are skipped, so bundled colors never become saved records. The
     * rest replace saved cards with the same normalized code, always land in
     * FACTORY_COLLECTION_NAME, and get the default source when blank. Returns the merged count
     * including bundled colors; an empty input returns it without writing.
     */
    @Synchronized
    fun mergeFactoryColorCards(colors: List<ColorCard>): Int {
        if (colors.isEmpty()) return factoryColorCards.size

        val merged = linkedMapOf<String, ColorCard>()
        savedFactoryColorCards().forEach { card ->
            merged[normalizeFactoryColorCode(card.colorNo)] = card
        }
        colors.forEach { imported ->
            if (!imported.isReferenceData) {
                merged[normalizeFactoryColorCode(imported.colorNo)] = imported.copy(
                    source = imported.source.ifBlank { "工厂自建色卡" },
                    collection = FACTORY_COLLECTION_NAME
                )
            }
        }
        saveFactoryColorCards(merged.values.sortedBy { it.colorNo })
        return factoryColorCards.size
    }

    @Synchronized
    fun pigments(): List<PigmentProfile> {
        val array = storedArray(KEY_PIGMENTS)
        return (0 until array.length())
            .mapNotNull { index -> runCatching { array.getJSONObject(index).toPigmentProfile() }.getOrNull() }
            .sortedWith(compareBy<PigmentProfile> { it.colorFamily }.thenBy { it.code })
    }

    @Synchronized
    fun addPigment(
        code: String,
        name: String,
        colorFamily: String,
        gradientPreset: PigmentGradientPreset,
        manufacturer: String,
        batchNo: String,
        note: String
    ): PigmentProfile? {
        // A pigment counts as a duplicate only when normalized code, manufacturer and batch number
        // all match, ignoring case and surrounding spaces. So the same code from another batch is
        // accepted. Returns null for a duplicate or for a code that normalizes to blank.
        val normalizedCode = normalizeFactoryColorCode(code)
        val duplicate = pigments().any {
            normalizeFactoryColorCode(it.code) == normalizedCode &&
                it.manufacturer.trim().equals(manufacturer.trim(), ignoreCase = true) &&
                it.batchNo.trim().equals(batchNo.trim(), ignoreCase = true)
        }
        if (normalizedCode.isBlank() || duplicate) return null

        val pigment = PigmentProfile(
            id = UUID.randomUUID().toString(),
            code = code.trim().uppercase(Locale.ROOT),
            name = name.trim(),
            colorFamily = colorFamily.trim(),
            manufacturer = manufacturer.trim(),
            batchNo = batchNo.trim(),
            note = note.trim(),
            createdAtMillis = System.currentTimeMillis(),
            gradientPreset = gradientPreset
        )
        savePigments(pigments() + pigment)
        return pigment
    }

    @Synchronized
    fun updatePigmentClassification(
        pigmentId: String,
        colorFamily: String,
        gradientPreset: PigmentGradientPreset
    ): Boolean {
        // Returns false without writing when no pigment has the id. Otherwise it rewrites the
        // whole list, changing only colorFamily and gradientPreset on the match.
        val current = pigments()
        if (current.none { it.id == pigmentId }) return false

        val updated = current.map {
            if (it.id == pigmentId) {
                it.copy(colorFamily = colorFamily.trim(), gradientPreset = gradientPreset)
            } else it
        }
        savePigments(updated)
        return true
    }

    /**
     * Calibration points are collected before anything is removed, so their ids can be journaled
     * together with the pigment's. The two saves are separate persistJson calls, so the shared
     * counter rises by two and onDirty can run twice. A pigment without calibration points
     * journals nothing for that collection.
     */
    @Synchronized
    fun deletePigment(pigmentId: String) {
        val deletedCalibrations = calibrationPoints().filter { it.pigmentId == pigmentId }
        recordSharedDeletion(COLLECTION_PIGMENTS, listOf(pigmentId))
        recordSharedDeletion(COLLECTION_CALIBRATION, deletedCalibrations.map { it.id })
        savePigments(pigments().filterNot { it.id == pigmentId })
        saveCalibrationPoints(calibrationPoints().filterNot { it.pigmentId == pigmentId })
    }

    @Synchronized
    fun calibrationPoints(pigmentId: String? = null): List<PigmentCalibrationPoint> {
        val array = storedArray(KEY_PIGMENT_CALIBRATION)
        return (0 until array.length())
            .mapNotNull { index -> runCatching { array.getJSONObject(index).toPigmentCalibrationPoint() }.getOrNull() }
            .filter { pigmentId == null || it.pigmentId == pigmentId }
            .sortedWith(
                compareBy<PigmentCalibrationPoint> { it.concentrationPercent }
                    .thenByDescending { it.createdAtMillis }
            )
    }

    @Synchronized
    fun addCalibrationPoint(
        pigmentId: String,
        concentrationPercent: Double,
        lab: LabColor,
        basePowder: String,
        totalBatchGrams: Double,
        bakeTempC: Double,
        bakeMinutes: Double,
        filmThicknessMicrons: Double?,
        deviceName: String,
        note: String
    ): PigmentCalibrationPoint? {
        // Returns null for an unknown pigment, a negative concentration, or a batch weight of zero
        // or less; 0 % is accepted. basePowder and note are trimmed, and deviceName is stored as
        // given.
        if (pigments().none { it.id == pigmentId }) return null
        if (concentrationPercent < 0 || totalBatchGrams <= 0) return null

        val calibration = PigmentCalibrationPoint(
            id = UUID.randomUUID().toString(),
            pigmentId = pigmentId,
            concentrationPercent = concentrationPercent,
            lab = lab,
            basePowder = basePowder.trim(),
            totalBatchGrams = totalBatchGrams,
            bakeTempC = bakeTempC,
            bakeMinutes = bakeMinutes,
            filmThicknessMicrons = filmThicknessMicrons,
            deviceName = deviceName,
            note = note.trim(),
            createdAtMillis = System.currentTimeMillis()
        )
        saveCalibrationPoints(calibrationPoints() + calibration)
        return calibration
    }

    @Synchronized
    fun deleteCalibrationPoint(pointId: String) {
        // The id is journaled even when no point has it. The save then writes an unchanged list
        // and still marks the shared side dirty.
        recordSharedDeletion(COLLECTION_CALIBRATION, listOf(pointId))
        saveCalibrationPoints(calibrationPoints().filterNot { it.id == pointId })
    }

    @Synchronized
    fun correctionRecords(sampleName: String? = null): List<FormulaCorrectionRecord> {
        return correctionStore.all()
            .mapNotNull { json -> runCatching { json.toFormulaCorrectionRecord() }.getOrNull() }
            .filter { sampleName.isNullOrBlank() || it.sampleName.equals(sampleName, ignoreCase = true) }
            .sortedWith(
                compareByDescending<FormulaCorrectionRecord> { it.createdAtMillis }
                    .thenByDescending { it.round }
            )
    }

    @Synchronized
    fun saveCorrectionRecord(record: FormulaCorrectionRecord) {
        correctionStore.upsert(record.toJson())
        markDirty(personal = false)
    }

    @Synchronized
    fun deleteCorrectionRecord(recordId: String) {
        recordSharedDeletion(COLLECTION_CORRECTIONS, listOf(recordId))
        correctionStore.delete(recordId)
        markDirty(personal = false)
    }

    /**
     * Only builds the record with a fresh id and the current time; nothing is stored until the
     * record is passed to saveRecord.
     */
    fun buildRecord(
        measuredLab: LabColor,
        match: MatchResult,
        deviceName: String,
        remark: String
    ): MeasurementRecord {
        return MeasurementRecord(
            id = UUID.randomUUID().toString(),
            measuredLab = measuredLab,
            matchedColorNo = match.colorCard.colorNo,
            deltaE = match.deltaE,
            deviceName = deviceName,
            createdAtMillis = System.currentTimeMillis(),
            remark = remark
        )
    }

    @Synchronized
    fun exportCloudSnapshot(): JSONObject {
        val factoryColors = JSONArray().apply {
            syncableFactoryColorCards().forEach { put(it.toJson()) }
        }
        val formulas = JSONArray().apply {
            syncableFormulas().forEach { put(it.toJson(includeLocalEvidencePath = false)) }
        }
        val pigments = JSONArray().apply {
            pigments().forEach { put(it.toJson()) }
        }
        val calibrations = JSONArray().apply {
            calibrationPoints().forEach { put(it.toJson()) }
        }
        val corrections = JSONArray().apply {
            correctionRecords().forEach { put(it.toJson()) }
        }
        val pantoneC = JSONArray().apply {
            loadPantoneCColors().forEach { put(it.toJson()) }
        }
        return JSONObject()
            .put("factoryColorCards", factoryColors)
            .put("formulas", formulas)
            .put("pigments", pigments)
            .put("calibrationPoints", calibrations)
            .put("correctionRecords", corrections)
            .put("pantoneCColors", pantoneC)
            .put("schemaVersion", 3)
            .put("workspaceId", workspaceId)
            .put("exportedAt", System.currentTimeMillis())
    }

    @Synchronized
    fun exportPersonalMeasurementRecords(limit: Int = PERSONAL_SYNC_BATCH_SIZE): JSONArray {
        return JSONArray().apply {
            measurementStore.pending(limit).forEach { put(it.toJson()) }
        }
    }

    @Synchronized
    fun mergeCloudSnapshot(
        snapshot: JSONObject,
        preferLocal: Boolean = false,
        applyPendingDeletions: Boolean = preferLocal
    ): Int {
        return withoutDirtyTracking {
            var imported = 0
            // When local shared edits are unsent or preferLocal is set, local items win every key
            // clash and local-only items survive; otherwise the remote list replaces the local
            // one. Example: local holds A and B, remote holds B' and C. Preferring local gives B,
            // C, A, while replacing gives B', C.
            val preserveSharedLocalChanges = preferLocal || hasPendingSharedChanges
            snapshot.optJSONArray("factoryColorCards")?.let { array ->
                val remote = (0 until array.length())
                    .mapNotNull { index -> runCatching { array.getJSONObject(index).toColorCard() }.getOrNull() }
                val merged = linkedMapOf<String, ColorCard>()
                if (preserveSharedLocalChanges) {
                    remote.forEach { merged[normalizeFactoryColorCode(it.colorNo)] = it }
                    savedFactoryColorCards().forEach { merged[normalizeFactoryColorCode(it.colorNo)] = it }
                } else {
                    remote.forEach { merged[normalizeFactoryColorCode(it.colorNo)] = it }
                }
                saveFactoryColorCards(merged.values.sortedBy { it.colorNo })
                // Counts every parsed remote card, including ones overridden by local cards.
                imported += remote.size
            }
            snapshot.optJSONArray("formulas")?.let { array ->
                val remote = (0 until array.length())
                    .mapNotNull { index ->
                        runCatching { array.getJSONObject(index).toFormula() }.getOrNull()
                    }
                    .let { formulas ->
                        val localEvidence = savedFormulas().mapNotNull { formula ->
                            formula.evidence
                                ?.takeIf { it.localRelativePath.isNotBlank() }
                                ?.let { evidence -> formulaIdentity(formula) to evidence }
                        }.toMap()
                        // Export blanks localRelativePath, so without this step a round trip would
                        // drop the link to the evidence file on this device. The path is restored
                        // only when the remote evidence id equals the local one for the same
                        // formulaIdentity, and the restored evidence is marked deviceLocalOnly.
                        formulas.map { formula ->
                            val evidence = formula.evidence
                            val local = localEvidence[formulaIdentity(formula)]
                            if (evidence != null && evidence.localRelativePath.isBlank() &&
                                local != null && evidence.id == local.id
                            ) {
                                formula.copy(
                                    evidence = evidence.copy(
                                        localRelativePath = local.localRelativePath,
                                        deviceLocalOnly = true
                                    )
                                )
                            } else {
                                formula
                            }
                        }
                    }
                val merged = linkedMapOf<String, Formula>()
                if (preserveSharedLocalChanges) {
                    remote.forEach { merged[formulaIdentity(it)] = it }
                    savedFormulas().forEach { merged[formulaIdentity(it)] = it }
                } else {
                    remote.forEach { merged[formulaIdentity(it)] = it }
                }
                saveFormulas(merged.values.toList())
                imported += remote.size
            }
            snapshot.optJSONArray("pigments")?.let { array ->
                val remote = (0 until array.length())
                    .mapNotNull { index -> runCatching { array.getJSONObject(index).toPigmentProfile() }.getOrNull() }
                // Pending deletions are filtered after the merge, so an item deleted here stays
                // deleted even when the remote list still has it, as long as applyPendingDeletions
                // is set. Factory cards and formulas get no journal filtering; only pigments,
                // calibration points, corrections and the pantoneC clear use it.
                savePigments(mergeById(pigments(), remote, preserveSharedLocalChanges) { it.id }
                    .filterNot { applyPendingDeletions && isPendingSharedDeletion(COLLECTION_PIGMENTS, it.id) })
                imported += remote.size
            }
            snapshot.optJSONArray("calibrationPoints")?.let { array ->
                val remote = (0 until array.length())
                    .mapNotNull { index -> runCatching { array.getJSONObject(index).toPigmentCalibrationPoint() }.getOrNull() }
                saveCalibrationPoints(mergeById(calibrationPoints(), remote, preserveSharedLocalChanges) { it.id }
                    .filterNot { applyPendingDeletions &&
                        isPendingSharedDeletion(COLLECTION_CALIBRATION, it.id) })
                imported += remote.size
            }
            snapshot.optJSONArray("correctionRecords")?.let { array ->
                val remote = (0 until array.length())
                    .mapNotNull { index ->
                        runCatching { array.getJSONObject(index).toFormulaCorrectionRecord() }.getOrNull()
                    }
                // The merged correction records replace the whole correction store, saved newest
                // first.
                val effectiveRemote = mergeById(
                    correctionRecords(),
                    remote,
                    preserveSharedLocalChanges
                ) { it.id }
                    .filterNot {
                        applyPendingDeletions && isPendingSharedDeletion(COLLECTION_CORRECTIONS, it.id)
                    }
                correctionStore.replaceAll(
                    effectiveRemote.sortedByDescending { it.createdAtMillis }.map { it.toJson() }
                )
                imported += remote.size
            }
            snapshot.optJSONArray("pantoneCColors")?.let { array ->
                val remote = (0 until array.length())
                    .mapNotNull { index -> runCatching { array.getJSONObject(index).toColorCard() }.getOrNull() }
                val merged = linkedMapOf<String, ColorCard>()
                if (preserveSharedLocalChanges) {
                    remote.forEach { merged[it.colorNo] = it }
                    loadPantoneCColors().forEach { merged[it.colorNo] = it }
                } else {
                    remote.forEach { merged[it.colorNo] = it }
                }
                // A journaled clearAll empties the overrides whatever the remote and local lists
                // hold, but only when applyPendingDeletions is set.
                val effective = if (
                    applyPendingDeletions && isPendingSharedCollectionClear(COLLECTION_PANTONE_C)
                ) {
                    emptyList()
                } else {
                    merged.values.sortedWith(PantoneCImporter.pantoneCodeComparator())
                }
                // savePantoneCColors also calls markDirty, which returns at once here because
                // dirty tracking is off.
                savePantoneCColors(effective)
                imported += remote.size
            }
            imported
        }
    }

    @Synchronized
    fun mergePersonalMeasurementRecords(
        array: JSONArray,
        preferLocal: Boolean = false
    ): Int {
        return withoutDirtyTracking {
            val remote = (0 until array.length())
                .mapNotNull { index ->
                    runCatching { array.getJSONObject(index).toMeasurementRecord() }.getOrNull()
                }
            measurementStore.mergeRemote(
                records = remote,
                preferLocal = preferLocal || hasPendingPersonalChanges
            )
            remote.size
        }
    }

    /**
     * Record shape used both for the personal upload and for the legacy prefs array;
     * toMeasurementRecord reads the same keys.
     */
    private fun MeasurementRecord.toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("measuredLab", JSONObject()
                .put("l", measuredLab.l)
                .put("a", measuredLab.a)
                .put("b", measuredLab.b))
            .put("matchedColorNo", matchedColorNo)
            .put("deltaE", deltaE)
            .put("deviceName", deviceName)
            .put("createdAtMillis", createdAtMillis)
            .put("remark", remark)
    }

    /**
     * id, measuredLab with its three components, matchedColorNo, deltaE and createdAtMillis are
     * required and throw when missing. Callers catch that and skip the entry. deviceName and
     * remark default to empty.
     */
    private fun JSONObject.toMeasurementRecord(): MeasurementRecord {
        val lab = getJSONObject("measuredLab")
        return MeasurementRecord(
            id = getString("id"),
            measuredLab = LabColor(lab.getDouble("l"), lab.getDouble("a"), lab.getDouble("b")),
            matchedColorNo = getString("matchedColorNo"),
            deltaE = getDouble("deltaE"),
            deviceName = optString("deviceName"),
            createdAtMillis = getLong("createdAtMillis"),
            remark = optString("remark")
        )
    }

    /**
     * Writes one prefs key synchronously with commit. The previous value is first copied to the
     * key's backup slot, but only if it still parses as a JSON array, so a corrupt value never
     * overwrites a good backup. Unless tracking is suppressed, it also sets the aggregate flag and
     * one side's flag and bumps localChangeVersion and that side's counter. KEY_RECORDS is the
     * only key treated as personal.
     */
    private fun persistJson(key: String, value: Any) {
        val raw = value.toString()
        val personal = key == KEY_RECORDS
        val editor = prefs.edit()
        prefs.getString(key, null)?.let { existing ->
            if (runCatching { JSONArray(existing) }.isSuccess) {
                editor.putString(backupKey(key), existing)
            }
        }
        editor.putString(key, raw)
        if (!suppressDirty) {
            editor.putBoolean(KEY_DIRTY, true)
                .putLong(KEY_LOCAL_CHANGE_VERSION, localChangeVersion + 1L)
            if (personal) {
                editor.putBoolean(KEY_DIRTY_PERSONAL, true)
                    .putLong(KEY_PERSONAL_CHANGE_VERSION, personalChangeVersion + 1L)
            } else {
                editor.putBoolean(KEY_DIRTY_SHARED, true)
                    .putLong(KEY_SHARED_CHANGE_VERSION, sharedChangeVersion + 1L)
            }
        }
        // onDirty runs only after the commit succeeded, so listeners are not told about a change
        // that failed to reach disk.
        if (editor.commit() && !suppressDirty) {
            onDirty?.invoke()
        }
    }

    /**
     * Same flag and counter update as persistJson, without writing any data. Used for data kept
     * outside prefs: the record stores and the pantoneC file.
     */
    private fun markDirty(personal: Boolean) {
        if (suppressDirty) return
        val editor = prefs.edit()
            .putBoolean(KEY_DIRTY, true)
            .putLong(KEY_LOCAL_CHANGE_VERSION, localChangeVersion + 1L)
        if (personal) {
            editor
                .putBoolean(KEY_DIRTY_PERSONAL, true)
                .putLong(KEY_PERSONAL_CHANGE_VERSION, personalChangeVersion + 1L)
        } else {
            editor
                .putBoolean(KEY_DIRTY_SHARED, true)
                .putLong(KEY_SHARED_CHANGE_VERSION, sharedChangeVersion + 1L)
        }
        if (editor.commit()) onDirty?.invoke()
    }

    /**
     * Keeps KEY_DIRTY equal to shared-or-personal after a sync mark, so readers of the aggregate
     * flag agree with the split flags.
     */
    private fun refreshAggregateDirty() {
        prefs.edit()
            .putBoolean(KEY_DIRTY, hasPendingSharedChanges || hasPendingPersonalChanges)
            .apply()
    }

    private inline fun <T> withoutDirtyTracking(block: () -> T): T {
        val previous = suppressDirty
        suppressDirty = true
        try {
            return block()
        } finally {
            suppressDirty = previous
        }
    }

    /**
     * With preferLocal, remote items are inserted first and local ones override them by id; each
     * clash keeps the remote position, and local-only items are appended. Without it, local items
     * are ignored and only the remote list, deduplicated by id with the last copy winning,
     * remains.
     */
    private fun <T> mergeById(
        local: List<T>,
        remote: List<T>,
        preferLocal: Boolean,
        idOf: (T) -> String
    ): List<T> {
        val merged = linkedMapOf<String, T>()
        if (preferLocal) {
            remote.forEach { merged[idOf(it)] = it }
            local.forEach { merged[idOf(it)] = it }
        } else {
            remote.forEach { merged[idOf(it)] = it }
        }
        return merged.values.toList()
    }

    @Synchronized
    fun discardPendingSharedDeletions() {
        prefs.edit().remove(KEY_SHARED_DELETION_JOURNAL).apply()
    }

    /**
     * Adds trimmed, non-blank ids to the collection's entry in the journal, keeping earlier ids
     * and their order without duplicates. clearAll, once set, stays until the whole journal is
     * removed.
     */
    private fun recordSharedDeletion(
        collection: String,
        ids: List<String> = emptyList(),
        clearAll: Boolean = false
    ) {
        // Example: ids = [" ", ""] returns here, and so does emptyList(), because all() is true on
        // an empty list; nothing is written in either case.
        if (!clearAll && ids.all { it.isBlank() }) return
        val journal = sharedDeletionJournal()
        val entry = journal.optJSONObject(collection) ?: JSONObject()
        val idSet = linkedSetOf<String>()
        entry.optJSONArray("ids")?.let { array ->
            for (index in 0 until array.length()) {
                array.optString(index).trim().takeIf { it.isNotBlank() }?.let(idSet::add)
            }
        }
        ids.map { it.trim() }.filter { it.isNotBlank() }.forEach(idSet::add)
        val idArray = JSONArray()
        idSet.forEach { idArray.put(it) }
        entry.put("ids", idArray)
        if (clearAll) entry.put("clearAll", true)
        journal.put(collection, entry)
        prefs.edit().putString(KEY_SHARED_DELETION_JOURNAL, journal.toString()).apply()
    }

    /**
     * Exact match against the journaled ids; a blank id is never pending.
     */
    private fun isPendingSharedDeletion(collection: String, id: String): Boolean {
        if (id.isBlank()) return false
        val entry = sharedDeletionJournal().optJSONObject(collection) ?: return false
        val ids = entry.optJSONArray("ids") ?: return false
        for (index in 0 until ids.length()) {
            if (ids.optString(index) == id) return true
        }
        return false
    }

    /**
     * True only when clearAll was recorded for the collection.
     */
    private fun isPendingSharedCollectionClear(collection: String): Boolean {
        return sharedDeletionJournal().optJSONObject(collection)
            ?.optBoolean("clearAll", false) == true
    }

    /**
     * An absent or unparsable journal reads as empty, and then no deletions are filtered.
     */
    private fun sharedDeletionJournal(): JSONObject {
        val raw = prefs.getString(KEY_SHARED_DELETION_JOURNAL, "{}").orEmpty()
        return runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
    }

    /**
     * One-time move of the legacy JSON records into the measurement store. needsPersonalSync tells
     * the store whether the moved records still await upload; it is read with the same fallback as
     * hasPendingPersonalChanges.
     */
    private fun migrateLegacyMeasurementRecords() {
        if (prefs.getBoolean(KEY_RECORDS_SQLITE_MIGRATED, false)) return
        val records = parseMeasurementRecords(storedArray(KEY_RECORDS))
        val needsPersonalSync = prefs.getBoolean(
            KEY_DIRTY_PERSONAL,
            prefs.getBoolean(KEY_DIRTY, false)
        )
        val inserted = measurementStore.migrateLegacy(records, needsPersonalSync)
        // The migrated flag and the removal of the array and its backup are committed together. A
        // crash before this commit repeats the migration on the next construction, and one after
        // it never does.
        val committed = prefs.edit()
            .putBoolean(KEY_RECORDS_SQLITE_MIGRATED, true)
            .remove(KEY_RECORDS)
            .remove(backupKey(KEY_RECORDS))
            .commit()
        // Flags are raised again and onDirty is called only when records were inserted and
        // personal data was unsynced; this runs during construction.
        if (committed && inserted > 0 && needsPersonalSync) {
            prefs.edit()
                .putBoolean(KEY_DIRTY, true)
                .putBoolean(KEY_DIRTY_PERSONAL, true)
                .apply()
            onDirty?.invoke()
        }
    }

    private fun parseMeasurementRecords(array: JSONArray): List<MeasurementRecord> {
        return (0 until array.length())
            .mapNotNull { index ->
                runCatching { array.getJSONObject(index).toMeasurementRecord() }.getOrNull()
            }
            .sortedByDescending { it.createdAtMillis }
    }

    /**
     * Same one-time pattern for correction records. The raw JSON array goes to
     * correctionStore.migrateLegacy, and the shared flags carry the pending state.
     */
    private fun migrateLegacyCorrectionRecords() {
        if (prefs.getBoolean(KEY_CORRECTIONS_SQLITE_MIGRATED, false)) return
        val legacy = storedArray(KEY_FORMULA_CORRECTIONS)
        val needsSharedSync = prefs.getBoolean(
            KEY_DIRTY_SHARED,
            prefs.getBoolean(KEY_DIRTY, false)
        )
        val inserted = correctionStore.migrateLegacy(legacy)
        val committed = prefs.edit()
            .putBoolean(KEY_CORRECTIONS_SQLITE_MIGRATED, true)
            .remove(KEY_FORMULA_CORRECTIONS)
            .remove(backupKey(KEY_FORMULA_CORRECTIONS))
            .commit()
        if (committed && inserted > 0 && needsSharedSync) {
            prefs.edit()
                .putBoolean(KEY_DIRTY, true)
                .putBoolean(KEY_DIRTY_SHARED, true)
                .apply()
            onDirty?.invoke()
        }
    }

    /**
     * Copies the unscoped legacy prefs and pantoneC file into this scoped workspace only if the
     * workspace has no business data, no pantoneC file, empty record stores and no finished
     * migrations. The legacy data must also be unowned or already owned by this workspace key. It
     * returns without writing when the legacy side has neither business keys nor a pantoneC file.
     */
    private fun adoptLegacyDataOnce() {
        if (BUSINESS_KEYS.any { prefs.contains(it) }) return
        if (pantoneCFile.exists()) return
        if (measurementStore.count() > 0 || correctionStore.count() > 0) return
        if (prefs.getBoolean(KEY_RECORDS_SQLITE_MIGRATED, false) ||
            prefs.getBoolean(KEY_CORRECTIONS_SQLITE_MIGRATED, false)
        ) return
        val legacy = appContext.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)
        val legacyPantoneFile = File(appContext.filesDir, PANTONE_C_FILE_NAME)
        val legacyOwner = legacy.getString(KEY_LEGACY_OWNER_WORKSPACE, "").orEmpty()
        // Legacy data already adopted by another workspace is not adopted again.
        if (legacyOwner.isNotBlank() && legacyOwner != workspaceKey) return
        val hasLegacyBusinessData = BUSINESS_KEYS.any(legacy::contains)
        if (!hasLegacyBusinessData && !legacyPantoneFile.exists()) return
        // Values are copied as plain strings. Backup keys and the legacy sync bookkeeping are not
        // carried over.
        val editor = prefs.edit()
        BUSINESS_KEYS.forEach { key ->
            legacy.getString(key, null)?.let { editor.putString(key, it) }
        }
        if (legacyPantoneFile.exists()) {
            runCatching { legacyPantoneFile.copyTo(pantoneCFile, overwrite = true) }
        }
        // Every business key except KEY_RECORDS is shared data. So the shared flag is raised when
        // any of those or the pantoneC file came over, and the personal flag only when legacy
        // measurement records did. Counters start at 1 and the remote revision at 0, so the next
        // sync treats the workspace as unsynced.
        val hasPendingShared = BUSINESS_KEYS.any {
            it != KEY_RECORDS && legacy.contains(it)
        } || legacyPantoneFile.exists()
        editor
            .putBoolean(KEY_DIRTY, true)
            .putBoolean(KEY_DIRTY_SHARED, hasPendingShared)
            .putBoolean(KEY_DIRTY_PERSONAL, legacy.contains(KEY_RECORDS))
            .putLong(KEY_LOCAL_CHANGE_VERSION, 1L)
            .putLong(KEY_SHARED_CHANGE_VERSION, 1L)
            .putLong(KEY_PERSONAL_CHANGE_VERSION, 1L)
            .putInt(KEY_REMOTE_REVISION, 0)
            .apply()
        // Records this workspace key in the legacy prefs, so no other workspace adopts the same
        // data.
        legacy.edit().putString(KEY_LEGACY_OWNER_WORKSPACE, workspaceKey).apply()
    }

    /**
     * Serializes the whole list under KEY_PIGMENTS, and persistJson marks the shared side dirty.
     */
    private fun savePigments(items: List<PigmentProfile>) {
        val array = JSONArray()
        items.forEach { array.put(it.toJson()) }
        persistJson(KEY_PIGMENTS, array)
    }

    private fun saveCalibrationPoints(items: List<PigmentCalibrationPoint>) {
        val array = JSONArray()
        items.forEach { array.put(it.toJson()) }
        persistJson(KEY_PIGMENT_CALIBRATION, array)
    }

    /**
     * A missing key reads as an empty array. If the stored text is not valid JSON, the backup slot
     * is tried; when it parses, it is committed over the broken value and returned. With no usable
     * backup the result is empty.
     */
    private fun storedArray(key: String): JSONArray {
        val raw = prefs.getString(key, "[]") ?: "[]"
        runCatching { JSONArray(raw) }.getOrNull()?.let { return it }
        val backup = prefs.getString(backupKey(key), null)
        if (backup != null) {
            runCatching { JSONArray(backup) }.getOrNull()?.let { recovered ->
                prefs.edit().putString(key, backup).commit()
                return recovered
            }
        }
        return JSONArray()
    }

    /**
     * Example: KEY_FORMULAS gives "formula-library.backup".
     */
    private fun backupKey(key: String): String = "$key$KEY_BACKUP_SUFFIX"

    private fun PigmentProfile.toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("code", code)
            .put("name", name)
            .put("colorFamily", colorFamily)
            .put("manufacturer", manufacturer)
            .put("batchNo", batchNo)
            .put("note", note)
            .put("createdAtMillis", createdAtMillis)
            .put("gradientPreset", gradientPreset.storageKey)
    }

    /**
     * id, name and code are required. colorFamily has a default, and the other text fields default
     * to empty. Entries without gradientPreset get one from SmartMixEngine, derived from family,
     * name and code joined by spaces.
     */
    private fun JSONObject.toPigmentProfile(): PigmentProfile {
        val family = optString("colorFamily", "其他")
        val itemName = getString("name")
        val itemCode = getString("code")
        return PigmentProfile(
            id = getString("id"),
            code = itemCode,
            name = itemName,
            colorFamily = family,
            manufacturer = optString("manufacturer"),
            batchNo = optString("batchNo"),
            note = optString("note"),
            createdAtMillis = optLong("createdAtMillis", 0L),
            gradientPreset = if (has("gradientPreset")) {
                PigmentGradientPreset.fromStorage(optString("gradientPreset"))
            } else {
                SmartMixEngine.defaultGradientPreset("$family $itemName $itemCode")
            }
        )
    }

    private fun PigmentCalibrationPoint.toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("pigmentId", pigmentId)
            .put("concentrationPercent", concentrationPercent)
            .put("l", lab.l)
            .put("a", lab.a)
            .put("b", lab.b)
            .put("basePowder", basePowder)
            .put("totalBatchGrams", totalBatchGrams)
            .put("bakeTempC", bakeTempC)
            .put("bakeMinutes", bakeMinutes)
            .put("filmThicknessMicrons", filmThicknessMicrons ?: JSONObject.NULL)
            .put("deviceName", deviceName)
            .put("note", note)
            .put("createdAtMillis", createdAtMillis)
    }

    /**
     * id, pigmentId, concentration and L, a, b are required. Batch grams, bake temperature and
     * bake minutes fall back to 1000, 200 and 10. org.json isNull is also true for a missing key,
     * so an absent film thickness reads as null.
     */
    private fun JSONObject.toPigmentCalibrationPoint(): PigmentCalibrationPoint {
        return PigmentCalibrationPoint(
            id = getString("id"),
            pigmentId = getString("pigmentId"),
            concentrationPercent = getDouble("concentrationPercent"),
            lab = LabColor(getDouble("l"), getDouble("a"), getDouble("b")),
            basePowder = optString("basePowder"),
            totalBatchGrams = optDouble("totalBatchGrams", 1000.0),
            bakeTempC = optDouble("bakeTempC", 200.0),
            bakeMinutes = optDouble("bakeMinutes", 10.0),
            filmThicknessMicrons = if (isNull("filmThicknessMicrons")) null else optDouble("filmThicknessMicrons"),
            deviceName = optString("deviceName", "手动录入"),
            note = optString("note"),
            createdAtMillis = optLong("createdAtMillis", 0L)
        )
    }

    /**
     * Optional values are written as JSON null instead of being omitted, and the reader checks
     * them with has and isNull.
     */
    private fun FormulaCorrectionRecord.toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("sampleName", sampleName)
            .put("targetL", targetLab.l)
            .put("targetA", targetLab.a)
            .put("targetB", targetLab.b)
            .put("trialL", trialLab.l)
            .put("trialA", trialLab.a)
            .put("trialB", trialLab.b)
            .put("baseFormula", baseFormula)
            .put("round", round)
            .put("correctionSummary", correctionSummary)
            .put("deltaE", deltaE)
            .put("createdAtMillis", createdAtMillis)
            .put("afterL", afterLab?.l ?: JSONObject.NULL)
            .put("afterA", afterLab?.a ?: JSONObject.NULL)
            .put("afterB", afterLab?.b ?: JSONObject.NULL)
            .put("additions", JSONArray().apply {
                additions.forEach { addition ->
                    put(JSONObject()
                        .put("pigmentId", addition.pigmentId)
                        .put("pigmentCode", addition.pigmentCode)
                        .put("grams", addition.grams))
                }
            })
            .put("totalBatchGrams", totalBatchGrams)
            .put("baseSystem", baseSystem)
            .put("outcome", outcome.storageKey)
            .put("operatorNote", operatorNote)
            .put("deviceName", deviceName)
            .put("recommendedPigmentId", recommendedPigmentId)
            .put("recommendedAdditionGrams", recommendedAdditionGrams ?: JSONObject.NULL)
            .put("recommendationModel", recommendationModel)
            .put("measurementMode", measurementMode.storageKey)
            .put("targetSpectrum", targetSpectrum?.toJson() ?: JSONObject.NULL)
            .put("trialSpectrum", trialSpectrum?.toJson() ?: JSONObject.NULL)
            .put("afterSpectrum", afterSpectrum?.toJson() ?: JSONObject.NULL)
    }

    private fun JSONObject.toFormulaCorrectionRecord(): FormulaCorrectionRecord {
        // afterL being present and non-null requires afterA and afterB too. If either is missing,
        // getDouble throws and the caller drops the whole record.
        val afterLab = if (has("afterL") && !isNull("afterL")) {
            LabColor(getDouble("afterL"), getDouble("afterA"), getDouble("afterB"))
        } else null

        // Each addition is parsed on its own, so a bad addition is dropped while the record is
        // kept.
        val additions = optJSONArray("additions")?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                runCatching {
                    val item = array.getJSONObject(index)
                    PigmentAddition(
                        pigmentId = item.getString("pigmentId"),
                        pigmentCode = item.optString("pigmentCode"),
                        grams = item.getDouble("grams")
                    )
                }.getOrNull()
            }
        } ?: emptyList()

        // deltaE uses optDouble without a default, which yields NaN when the key is missing.
        // Spectra that fail to parse become null instead of failing the record.
        return FormulaCorrectionRecord(
            id = getString("id"),
            sampleName = getString("sampleName"),
            targetLab = LabColor(getDouble("targetL"), getDouble("targetA"), getDouble("targetB")),
            trialLab = LabColor(getDouble("trialL"), getDouble("trialA"), getDouble("trialB")),
            baseFormula = optString("baseFormula"),
            round = optInt("round", 1),
            correctionSummary = optString("correctionSummary"),
            deltaE = optDouble("deltaE"),
            createdAtMillis = optLong("createdAtMillis", 0L),
            afterLab = afterLab,
            additions = additions,
            totalBatchGrams = optDouble("totalBatchGrams", 0.0),
            baseSystem = optString("baseSystem"),
            outcome = CorrectionOutcome.fromStorage(optString("outcome")),
            operatorNote = optString("operatorNote"),
            deviceName = optString("deviceName"),
            recommendedPigmentId = optString("recommendedPigmentId"),
            recommendedAdditionGrams = if (has("recommendedAdditionGrams") && !isNull("recommendedAdditionGrams")) {
                optDouble("recommendedAdditionGrams")
            } else null,
            recommendationModel = optString("recommendationModel"),
            measurementMode = MeasurementMode.fromStorage(optString("measurementMode")),
            targetSpectrum = optionalSpectrum("targetSpectrum"),
            trialSpectrum = optionalSpectrum("trialSpectrum"),
            afterSpectrum = optionalSpectrum("afterSpectrum")
        )
    }

    /**
     * Stores reflectance values in list order next to their start and interval values;
     * optionalSpectrum reads the same keys.
     */
    private fun SpectralCurve.toJson(): JSONObject {
        val values = JSONArray()
        reflectance.forEach { values.put(it) }
        return JSONObject()
            .put("startNanometers", startNanometers)
            .put("intervalNanometers", intervalNanometers)
            .put("reflectance", values)
            .put("geometry", geometry)
            .put("specularMode", specularMode)
            .put("instrumentModel", instrumentModel)
    }

    /**
     * Returns null for a missing, null or non-object value, and for any spectrum lacking
     * reflectance, start or interval. So one damaged curve never drops the correction record.
     */
    private fun JSONObject.optionalSpectrum(key: String): SpectralCurve? {
        if (!has(key) || isNull(key)) return null
        val spectrum = optJSONObject(key) ?: return null
        return runCatching {
            val reflectanceArray = spectrum.getJSONArray("reflectance")
            SpectralCurve(
                startNanometers = spectrum.getInt("startNanometers"),
                intervalNanometers = spectrum.getInt("intervalNanometers"),
                reflectance = (0 until reflectanceArray.length()).map(reflectanceArray::getDouble),
                geometry = spectrum.optString("geometry"),
                specularMode = spectrum.optString("specularMode"),
                instrumentModel = spectrum.optString("instrumentModel")
            )
        }.getOrNull()
    }

    /**
     * Cached after the first parse. A formula stored without an id gets a fresh UUID from
     * toFormula; that id lasts only as long as the cache until the next saveFormulas writes it
     * out.
     */
    private fun savedFormulas(): List<Formula> {
        formulasCache?.let { return it }
        val array = storedArray(KEY_FORMULAS)
        val parsed = (0 until array.length())
            .mapNotNull { index -> runCatching { array.getJSONObject(index).toFormula() }.getOrNull() }
        formulasCache = parsed
        return parsed
    }

    /**
     * The cache is set to the sorted list, so later reads match what was written.
     */
    private fun saveFormulas(formulas: List<Formula>) {
        val array = JSONArray()
        val sorted = formulas.sortedWith(compareBy<Formula> { it.colorNo }.thenBy { it.version })
        sorted.forEach { array.put(it.toJson()) }
        persistJson(KEY_FORMULAS, array)
        formulasCache = sorted
    }

    /**
     * includeLocalEvidencePath = false blanks the device path for cloud export but keeps the
     * evidence id. mergeCloudSnapshot uses that id to restore the path on this device.
     */
    private fun Formula.toJson(includeLocalEvidencePath: Boolean = true): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("colorNo", colorNo)
            .put("powderVendor", powderVendor)
            .put("ratio", ratio)
            .put("processNote", processNote)
            .put("version", version)
            .put("customer", customer)
            .put("name", name)
            .put("baseSystem", baseSystem)
            .put("status", status.storageKey)
            .put("tags", JSONArray().apply { tags.forEach { put(it) } })
            .put("ingredients", JSONArray().apply {
                ingredients.forEach { ingredient ->
                    put(JSONObject()
                        .put("code", ingredient.code)
                        .put("name", ingredient.name)
                        .put("specification", ingredient.specification)
                        .put("amount", ingredient.amount)
                        .put("unit", ingredient.unit)
                        .put("originalAmount", ingredient.originalAmount)
                        .put("originalUnit", ingredient.originalUnit)
                        .put("confidence", ingredient.confidence)
                        .put("needsReview", ingredient.needsReview))
                }
            })
            .put("finalDeltaE", finalDeltaE ?: JSONObject.NULL)
            .put("source", source)
            .put("favorite", favorite)
            .put("usageCount", usageCount)
            .put("createdAtMillis", createdAtMillis)
            .put("updatedAtMillis", updatedAtMillis)
            .put("originalBatchGrams", originalBatchGrams)
            .put("reportedProductionQuantity", reportedProductionQuantity)
            .put("normalizedBatchGrams", normalizedBatchGrams)
            .put("normalizationFactor", normalizationFactor)
            .put("originalRatio", originalRatio)
            .put("standardLab", standardLab?.let {
                JSONObject().put("l", it.l).put("a", it.a).put("b", it.b)
            } ?: JSONObject.NULL)
            .put("reviewStatus", reviewStatus.storageKey)
            .put("importWarnings", JSONArray().apply { importWarnings.forEach { put(it) } })
            .put("evidence", evidence?.let {
                JSONObject().put("id", it.id)
                    .put("localRelativePath", if (includeLocalEvidencePath) it.localRelativePath else "")
                    .put("sha256", it.sha256)
                    .put("originalFileName", it.originalFileName)
                    .put("mimeType", it.mimeType)
                    .put("byteSize", it.byteSize)
                    .put("rawOcrText", it.rawOcrText)
                    .put("ocrEngine", it.ocrEngine)
                    .put("ocrConfidence", it.ocrConfidence)
                    .put("importedAtMillis", it.importedAtMillis)
                    .put("reviewedAtMillis", it.reviewedAtMillis)
                    .put("importedBy", it.importedBy)
                    .put("reviewedBy", it.reviewedBy)
                    .put("deviceLocalOnly", it.deviceLocalOnly)
            } ?: JSONObject.NULL)
    }

    /**
     * Lenient reader: only each ingredient's amount is required, and an ingredient without one is
     * skipped. When no ingredient survives, ingredients are parsed from the ratio text.
     */
    private fun JSONObject.toFormula(): Formula {
        fun JSONArray.nonBlankStrings(): List<String> =
            (0 until length()).mapNotNull { index -> optString(index).takeIf { it.isNotBlank() } }

        val tags = optJSONArray("tags")?.nonBlankStrings().orEmpty()
        val ingredients = optJSONArray("ingredients")?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                runCatching {
                    val item = array.getJSONObject(index)
                    // Entries without original values fall back to the current amount and unit.
                    FormulaIngredient(
                        code = item.optString("code"),
                        name = item.optString("name"),
                        specification = item.optString("specification"),
                        amount = item.getDouble("amount"),
                        unit = item.optString("unit", "%"),
                        originalAmount = item.optDouble("originalAmount", item.optDouble("amount", 0.0)),
                        originalUnit = item.optString("originalUnit", item.optString("unit", "%")),
                        confidence = item.optDouble("confidence", 1.0),
                        needsReview = item.optBoolean("needsReview", false)
                    )
                }.getOrNull()
            }
        }.orEmpty().ifEmpty {
            FormulaImporter.parseIngredients(optString("ratio"))
        }
        val finalDeltaE = if (has("finalDeltaE") && !isNull("finalDeltaE")) optDouble("finalDeltaE") else null
        // Missing fields take defaults: version "v1", usage 0, favorite false,
        // normalizedBatchGrams 1000 and normalizationFactor 1. standardLab components missing
        // inside its object become NaN through optDouble, and evidence defaults to deviceLocalOnly
        // = true.
        return Formula(
            id = optString("id").ifBlank { UUID.randomUUID().toString() },
            colorNo = optString("colorNo"),
            powderVendor = optString("powderVendor", "未填写"),
            ratio = optString("ratio"),
            processNote = optString("processNote"),
            version = optString("version", "v1"),
            customer = optString("customer", "通用"),
            name = optString("name"),
            baseSystem = optString("baseSystem"),
            status = FormulaStatus.fromStorage(optString("status")),
            tags = tags,
            ingredients = ingredients,
            finalDeltaE = finalDeltaE,
            source = optString("source", "本机录入"),
            favorite = optBoolean("favorite", false),
            usageCount = optInt("usageCount", 0),
            createdAtMillis = optLong("createdAtMillis", 0L),
            updatedAtMillis = optLong("updatedAtMillis", 0L),
            originalBatchGrams = optDouble("originalBatchGrams", 0.0),
            reportedProductionQuantity = optString("reportedProductionQuantity"),
            normalizedBatchGrams = optDouble("normalizedBatchGrams", 1000.0),
            normalizationFactor = optDouble("normalizationFactor", 1.0),
            originalRatio = optString("originalRatio"),
            standardLab = optJSONObject("standardLab")?.let {
                LabColor(it.optDouble("l"), it.optDouble("a"), it.optDouble("b"))
            },
            reviewStatus = FormulaReviewStatus.fromStorage(optString("reviewStatus")),
            importWarnings = optJSONArray("importWarnings")?.nonBlankStrings().orEmpty(),
            evidence = optJSONObject("evidence")?.let {
                FormulaEvidence(
                    id = it.optString("id"),
                    localRelativePath = it.optString("localRelativePath"),
                    sha256 = it.optString("sha256"),
                    originalFileName = it.optString("originalFileName"),
                    mimeType = it.optString("mimeType", "image/jpeg"),
                    byteSize = it.optLong("byteSize"),
                    rawOcrText = it.optString("rawOcrText"),
                    ocrEngine = it.optString("ocrEngine"),
                    ocrConfidence = it.optDouble("ocrConfidence", 0.0),
                    importedAtMillis = it.optLong("importedAtMillis"),
                    reviewedAtMillis = it.optLong("reviewedAtMillis"),
                    importedBy = it.optString("importedBy"),
                    reviewedBy = it.optString("reviewedBy"),
                    deviceLocalOnly = it.optBoolean("deviceLocalOnly", true)
                )
            }
        )
    }

    /**
     * The key depends only on colorNo, version, customer and baseSystem. Formulas sharing all four
     * collapse into one in upsertFormula, mergeFormulas and mergeCloudSnapshot.
     */
    internal fun formulaIdentity(formula: Formula): String {
        return FormulaImporter.identityKey(
            colorNo = formula.colorNo,
            version = formula.version,
            customer = formula.customer,
            baseSystem = formula.baseSystem
        )
    }

    /**
     * Only user-saved cards, parsed once and then cached.
     */
    private fun savedFactoryColorCards(): List<ColorCard> {
        factoryColorCardsCache?.let { return it }
        val array = storedArray(KEY_FACTORY_COLORS)
        val parsed = (0 until array.length())
            .mapNotNull { index -> runCatching { array.getJSONObject(index).toColorCard() }.getOrNull() }
        factoryColorCardsCache = parsed
        return parsed
    }

    /**
     * Clearing the merged list and search index here is what makes factoryColorCards and
     * searchFactoryColorCards pick up the change.
     */
    private fun saveFactoryColorCards(colors: List<ColorCard>) {
        val array = JSONArray()
        colors.forEach { array.put(it.toJson()) }
        persistJson(KEY_FACTORY_COLORS, array)
        factoryColorCardsCache = colors.toList()
        mergedFactoryColorCardsCache = null
        factoryColorSearchIndexCache = null
    }

    /**
     * A missing or unparsable primary file falls back to the backup. If the backup decodes, the
     * primary is rewritten from it, and any write error is ignored. With neither file readable the
     * result is empty. Whatever is found is cached, so the files are read at most once until a
     * save or clear replaces the cache.
     */
    private fun loadPantoneCColors(): List<ColorCard> {
        pantoneCCache?.let { return it }
        val primary = runCatching { decodePantoneFile(pantoneCFile) }
        val recovered = if (primary.isSuccess) {
            primary.getOrThrow()
        } else {
            val backup = runCatching { decodePantoneFile(pantoneCBackupFile) }
            if (backup.isSuccess) {
                // Restore the primary file from the readable backup.
                runCatching {
                    replaceFileAtomically(pantoneCFile, pantoneCBackupFile.readBytes())
                }
            }
            backup.getOrDefault(emptyList())
        }
        pantoneCCache = recovered
        return recovered
    }

    private fun savePantoneCColors(colors: List<ColorCard>) {
        val array = JSONArray()
        colors.forEach { array.put(it.toJson()) }

        // The current primary is copied to the backup only if it decodes, so a corrupt primary
        // never replaces a good backup.
        if (pantoneCFile.exists() && runCatching { decodePantoneFile(pantoneCFile) }.isSuccess) {
            replaceFileAtomically(pantoneCBackupFile, pantoneCFile.readBytes())
        }
        replaceFileAtomically(pantoneCFile, array.toString().toByteArray(Charsets.UTF_8))
        // The cache keeps the list as given. Callers pass it sorted by pantoneCodeComparator, the
        // same order decodePantoneFile returns.
        pantoneCCache = colors
        markDirty(personal = false)
    }

    /**
     * Throws for a missing file or for text that is not a JSON array, which loadPantoneCColors
     * treats as unreadable. Individual bad entries are skipped instead.
     */
    private fun decodePantoneFile(file: File): List<ColorCard> {
        if (!file.exists()) error("Pantone C data file is missing")
        val array = JSONArray(file.readText(Charsets.UTF_8))
        return (0 until array.length())
            .mapNotNull { index -> runCatching { array.getJSONObject(index).toColorCard() }.getOrNull() }
            .sortedWith(PantoneCImporter.pantoneCodeComparator())
    }

    /**
     * Writes to a temp file in the target's own directory, syncs it to disk, then moves it over
     * the target; with ATOMIC_MOVE, readers see either the old or the new contents. When the
     * atomic move is refused, a plain replacing move is tried. The finally block deletes the temp
     * file if a failed move left it behind.
     */
    private fun replaceFileAtomically(target: File, bytes: ByteArray) {
        target.parentFile?.mkdirs()
        val temp = File.createTempFile(
            "${target.name}.",
            ".tmp",
            target.parentFile
        )
        try {
            FileOutputStream(temp).use { output ->
                output.write(bytes)
                output.flush()
                output.fd.sync()
            }
            try {
                java.nio.file.Files.move(
                    temp.toPath(),
                    target.toPath(),
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING
                )
            } catch (_: Exception) {
                java.nio.file.Files.move(
                    temp.toPath(),
                    target.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING
                )
            }
        } finally {
            if (temp.exists()) temp.delete()
        }
    }

    /**
     * Same key set that toColorCard reads; isReferenceData is kept, so mergeFactoryColorCards can
     * skip reference cards.
     */
    private fun ColorCard.toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("colorNo", colorNo)
            .put("name", name)
            .put("source", source)
            .put("l", lab.l)
            .put("a", lab.a)
            .put("b", lab.b)
            .put("note", note)
            .put("collection", collection)
            .put("hexColor", hexColor)
            .put("englishName", englishName)
            .put("isReferenceData", isReferenceData)
    }

    /**
     * Cards saved under LEGACY_FACTORY_COLLECTION_NAME move to FACTORY_COLLECTION_NAME on read. A
     * blank hexColor or the text "null" becomes null. id, colorNo, name and L, a, b are required.
     */
    private fun JSONObject.toColorCard(): ColorCard {
        val storedCollection = optString("collection", FACTORY_COLLECTION_NAME)
        return ColorCard(
            id = getString("id"),
            colorNo = getString("colorNo"),
            name = getString("name"),
            source = optString("source", "工厂自建色卡"),
            lab = LabColor(getDouble("l"), getDouble("a"), getDouble("b")),
            note = optString("note", "工厂录入色卡"),
            collection = if (storedCollection == LEGACY_FACTORY_COLLECTION_NAME) {
                FACTORY_COLLECTION_NAME
            } else {
                storedCollection
            },
            hexColor = optString("hexColor").takeIf { it.isNotBlank() && it != "null" },
            englishName = optString("englishName", ""),
            isReferenceData = optBoolean("isReferenceData", false)
        )
    }

    /**
     * Fixed count of bundled standard colors, separate from enterpriseFactoryColorCount, which
     * counts saved cards only.
     */
    val bundledFactoryColorCount: Int
        get() = BundledColorBooks.HAOCAI_STANDARD_COUNT

    private companion object {
        const val LOCAL_WORKSPACE_ID = "local-anonymous"
        const val FACTORY_COLLECTION_NAME = "趣涂宝工厂配方色卡"

        const val LEGACY_PREFS_NAME = "haocai-local-data"
        const val SCOPED_PREFS_PREFIX = "haocai-local-data-v2-"
        const val LEGACY_FACTORY_COLLECTION_NAME = "好彩免费配方色卡"
        const val KEY_FACTORY_COLORS = "factory-color-cards"
        const val KEY_PIGMENTS = "pigment-profiles"
        const val KEY_PIGMENT_CALIBRATION = "pigment-calibration-points"
        const val KEY_FORMULA_CORRECTIONS = "formula-correction-records"
        const val KEY_FORMULAS = "formula-library"
        const val KEY_RECORDS = "measurement-records"
        const val KEY_DIRTY = "cloud-dirty"
        const val KEY_REMOTE_REVISION = "cloud-remote-revision"
        const val KEY_LAST_SYNC_AT = "cloud-last-sync-at"
        const val KEY_LAST_SYNC_ERROR = "cloud-last-sync-error"
        const val KEY_LOCAL_CHANGE_VERSION = "cloud-local-change-version"
        const val KEY_DIRTY_SHARED = "cloud-dirty-shared"
        const val KEY_DIRTY_PERSONAL = "cloud-dirty-personal"
        const val KEY_SHARED_CHANGE_VERSION = "cloud-shared-change-version"
        const val KEY_PERSONAL_CHANGE_VERSION = "cloud-personal-change-version"
        const val KEY_RECORDS_SQLITE_MIGRATED = "measurement-records-sqlite-migrated"
        const val KEY_CORRECTIONS_SQLITE_MIGRATED = "formula-corrections-sqlite-migrated"
        const val KEY_LEGACY_OWNER_WORKSPACE = "cloud-legacy-owner-workspace"
        const val KEY_MEASUREMENT_REMOTE_UPDATED_AT =
            "cloud-measurement-remote-updated-at"
        const val KEY_MEASUREMENT_REMOTE_ID = "cloud-measurement-remote-id"
        const val KEY_SHARED_DELETION_JOURNAL = "cloud-shared-deletion-journal"
        const val COLLECTION_PIGMENTS = "pigments"
        const val COLLECTION_CALIBRATION = "calibrationPoints"
        const val COLLECTION_CORRECTIONS = "correctionRecords"
        const val COLLECTION_PANTONE_C = "pantoneCColors"
        const val PANTONE_C_FILE_NAME = "pantone-c-colors.json"
        const val PANTONE_C_BACKUP_FILE_NAME = "pantone-c-colors.backup.json"
        const val KEY_BACKUP_SUFFIX = ".backup"
        /**
         * Default sizes for the displayed record list and for each personal upload batch.
         */
        const val RECENT_MEASUREMENT_DISPLAY_LIMIT = 100
        const val PERSONAL_SYNC_BATCH_SIZE = 1_000
        /**
         * The six prefs keys holding user data. adoptLegacyDataOnce uses them to detect existing
         * data and to choose what to copy; KEY_RECORDS is the only personal one.
         */
        val BUSINESS_KEYS = listOf(
            KEY_RECORDS,
            KEY_FACTORY_COLORS,
            KEY_PIGMENTS,
            KEY_PIGMENT_CALIBRATION,
            KEY_FORMULA_CORRECTIONS,
            KEY_FORMULAS
        )

        /**
         * Case and surrounding spaces do not matter: " Team-A " and "team-a" give the same key.
         * The SHA-256 digest is hex-encoded and cut to its first 24 characters (12 bytes), which
         * keeps prefs and file names short and of fixed length.
         */
        fun stableWorkspaceKey(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(value.trim().lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { "%02x".format(it) }.take(24)
        }
    }
}
