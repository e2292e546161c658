package ir.ixleza.merchant.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.BackgroundKt
import androidx.compose.foundation.BorderStrokeKt
import androidx.compose.foundation.ClickableKt
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.AspectRatioKt
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopyKt
import androidx.compose.material.icons.filled.StorefrontKt
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SurfaceKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.AndroidImageBitmap_androidKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnitKt
import ir.ixleza.merchant.data.AdsData
import ir.ixleza.merchant.data.DashboardMerchant
import ir.ixleza.merchant.ui.Fmt
import ir.ixleza.merchant.ui.components.AdBannerKt
import ir.ixleza.merchant.ui.components.CommonKt

/**
 * The content body of the receive screen. In order, it shows a header, then the QR code or a
 * loading placeholder, the store name, an optional payment code, a hint line and an optional
 * settlement account. After those come optional ads, a share button and two entries that open the
 * poster studio and the receipt scanner.
 */
internal class ReceiveScreenContent(
    private val qrBitmap: Bitmap?,
    private val code: String,
    private val merchant: DashboardMerchant?,
    private val onPayMerchant: (String) -> Unit,
    private val payload: String?,
    private val ctx: Context,
    private val onOpenPosterStudio: () -> Unit,
    private val onScanReceipt: () -> Unit,
    private val adsDelegate: MutableState<AdsData?>
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, num: Int) {
        // When the low two bits of the flags equal 2 and the composer allows skipping, the
        // previous output stays in place and nothing below runs. Any other flag value rebuilds the
        // whole card.
        if ((num and 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd()
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -1514438892,
                    num,
                    -1,
                    "ir.ixleza.merchant.ui.screens.ReceiveScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ReceiveScreen.kt:176)"
                )
            }
            val dp18 = 18f
            // The column padding is 18dp left and right and 16dp top and bottom. All children are
            // centered horizontally.
            val columnModifier = PaddingKt.padding_VpY3zN4(Modifier.Companion, Dp.constructor_impl(dp18), Dp.constructor_impl(16f))
            val alignmentCenterHorizontally = Alignment.Companion.getCenterHorizontally()

            // Outer column
            ComposerKt.sourceInformationMarkerStart(
                composer, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo"
            )
            val columnMeasurePolicy = ColumnKt.columnMeasurePolicy(
                Arrangement.INSTANCE.getTop(),
                alignmentCenterHorizontally,
                composer,
                48
            )
            ComposerKt.sourceInformationMarkerStart(
                composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh"
            )
            val currentCompositeHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val currentCompositionLocalMaps = composer.getCurrentCompositionLocalMap()
            val modifier = ComposedModifierKt.materializeModifier(composer, columnModifier)
            val factory = ComposeUiNode.Companion.getConstructor()
            ComposerKt.sourceInformationMarkerStart(
                composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
            )
            // Node emission requires an Applier. Without one it stops here before any node is
            // created.
            if (composer.getApplier() !is Applier<*>)
                ComposablesKt.invalidApplier()
            composer.startReusableNode()
            // On the first composition a new layout node is created. On later passes the existing
            // node is reused, and only changed properties are set below.
            if (composer.getInserting()) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            val updater = Updater.constructor_impl(composer)
            Updater.set_impl_2(updater, columnMeasurePolicy, ComposeUiNode.Companion.getSetMeasurePolicy())
            Updater.set_impl_2(updater, currentCompositionLocalMaps, ComposeUiNode.Companion.getSetResolvedCompositionLocals())
            val function2 = ComposeUiNode.Companion.getSetCompositeKeyHash()
            // The composite key hash is written only on insertion or when it differs from the
            // remembered value. Unchanged passes do no extra work.
            if (updater.getInserting() || updater.rememberedValue() != currentCompositeHash) {
                updater.updateRememberedValue(currentCompositeHash)
                updater.apply(currentCompositeHash, function2)
            }
            // The modifier is set last, after the measure policy and composition locals.
            Updater.set_impl_2(updater, modifier, ComposeUiNode.Companion.getSetModifier())
            ComposerKt.sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")

            // Header row: logo and wallet title
            ComposerKt.sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
            val rowMeasurePolicy = RowKt.rowMeasurePolicy(
                Arrangement.INSTANCE.getStart(),
                Alignment.Companion.getCenterVertically(),
                composer,
                48
            )
            ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            val currentCompositeHash2 = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val currentCompositionLocalMaps2 = composer.getCurrentCompositionLocalMap()
            val modifier2 = ComposedModifierKt.materializeModifier(composer, Modifier.Companion)
            val factory2 = ComposeUiNode.Companion.getConstructor()
            ComposerKt.sourceInformationMarkerStart(
                composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
            )
            if (composer.getApplier() !is Applier<*>)
                ComposablesKt.invalidApplier()
            composer.startReusableNode()
            if (composer.getInserting()) {
                composer.createNode(factory2)
            } else {
                composer.useNode()
            }
            val updater2 = Updater.constructor_impl(composer)
            Updater.set_impl_2(updater2, rowMeasurePolicy, ComposeUiNode.Companion.getSetMeasurePolicy())
            Updater.set_impl_2(updater2, currentCompositionLocalMaps2, ComposeUiNode.Companion.getSetResolvedCompositionLocals())
            val function = ComposeUiNode.Companion.getSetCompositeKeyHash()
            if (updater2.getInserting() || updater2.rememberedValue() != currentCompositeHash2) {
                updater2.updateRememberedValue(currentCompositeHash2)
                updater2.apply(currentCompositeHash2, function)
            }
            Updater.set_impl_2(updater2, modifier2, ComposeUiNode.Companion.getSetModifier())
            ComposerKt.sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
            CommonKt.MerchantLogo__orJrPs(Dp.constructor_impl(40f), null, composer, 6, 2)
            val dp10 = 10f
            SpacerKt.Spacer(SizeKt.width_3ABfNKs(Modifier.Companion, Dp.constructor_impl(dp10)), composer, 6)
            TextKt.Text__4IGK_g(
                "کیف پول الکترونیک نمونه",
                null,
                MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).getPrimary_0d7_KjU(),
                TextUnitKt.getSp(15.5),
                null,
                FontWeight.Companion.getExtraBold(),
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                199686,
                0,
                131026
            )
            // Closing order mirrors the opening order. First the content marker closes, then the
            // node ends, then the ReusableComposeNode, Layout and Row markers close. Reordering
            // these unbalances the composer's group stack.
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)

            val dp14 = 14f
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(dp14)), composer, 6)
            // Each branch has its own replace group key. The QR box and the loading placeholder
            // therefore never reuse each other's slots when the bitmap arrives or is cleared.
            if (qrBitmap != null) {
                composer.startReplaceGroup(402184397)
                // Order matters here. The box fills the width and is made square with aspect ratio
                // 1. It is clipped to 18dp corners, and only then painted white, so the white fill
                // takes the rounded shape. The 14dp padding comes after the background, leaving a
                // white margin around the code. For example, a 300dp wide box gives an image of
                // 300 − 2×14 = 272dp per side.
                val qrModifier = PaddingKt.padding_3ABfNKs(
                    BackgroundKt.`background_bw27NRU$default`(
                        ClipKt.clip(
                            AspectRatioKt.`aspectRatio$default`(
                                SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null),
                                1.0f,
                                false,
                                2,
                                null
                            ),
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(dp18))
                        ),
                        Color.Companion.getWhite_0d7_KjU(),
                        null,
                        2,
                        null
                    ),
                    Dp.constructor_impl(dp14)
                )
                val alignmentCenter = Alignment.Companion.getCenter()
                ComposerKt.sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
                val boxMeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(alignmentCenter, false)
                ComposerKt.sourceInformationMarkerStart(
                    composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh"
                )
                val qrCompositeHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
                val qrCompositionLocalMaps = composer.getCurrentCompositionLocalMap()
                val qrMaterialized = ComposedModifierKt.materializeModifier(composer, qrModifier)
                val qrFactory = ComposeUiNode.Companion.getConstructor()
                ComposerKt.sourceInformationMarkerStart(
                    composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
                )
                if (composer.getApplier() !is Applier<*>)
                    ComposablesKt.invalidApplier()
                composer.startReusableNode()
                if (composer.getInserting()) {
                    composer.createNode(qrFactory)
                } else {
                    composer.useNode()
                }
                val qrUpdater = Updater.constructor_impl(composer)
                Updater.set_impl_2(qrUpdater, boxMeasurePolicy, ComposeUiNode.Companion.getSetMeasurePolicy())
                Updater.set_impl_2(qrUpdater, qrCompositionLocalMaps, ComposeUiNode.Companion.getSetResolvedCompositionLocals())
                val qrSetHash = ComposeUiNode.Companion.getSetCompositeKeyHash()
                if (qrUpdater.getInserting() || qrUpdater.rememberedValue() != qrCompositeHash) {
                    qrUpdater.updateRememberedValue(qrCompositeHash)
                    qrUpdater.apply(qrCompositeHash, qrSetHash)
                }
                Updater.set_impl_2(qrUpdater, qrMaterialized, ComposeUiNode.Companion.getSetModifier())
                ComposerKt.sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
                // fillMaxSize makes the image fill the padded square. The bitmap is drawn inside
                // that square, whatever its own pixel size.
                ImageKt.Image_5h_nEew(
                    AndroidImageBitmap_androidKt.asImageBitmap(qrBitmap),
                    "بارکد پرداخت فروشگاه",
                    SizeKt.`fillMaxSize$default`(Modifier.Companion, 0.0f, 1, null),
                    null,
                    null,
                    0.0f,
                    null,
                    0,
                    composer,
                    432,
                    248
                )
                ComposerKt.sourceInformationMarkerEnd(composer)
                composer.endNode()
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(402975579)
                CommonKt.LoadingBox(
                    null, "در حال ساخت بارکد…", composer, 0x30, 1
                )
                composer.endReplaceGroup()
            }

            val dp12 = 12f
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(dp12)), composer, 6)

            // Store name row
            ComposerKt.sourceInformationMarkerStart(
                composer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo"
            )
            val storeRowMeasurePolicy = RowKt.rowMeasurePolicy(
                Arrangement.INSTANCE.getStart(),
                Alignment.Companion.getCenterVertically(),
                composer,
                48
            )
            ComposerKt.sourceInformationMarkerStart(
                composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh"
            )
            val storeRowCompositeHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val storeRowCompositionLocalMaps = composer.getCurrentCompositionLocalMap()
            val storeRowMaterialized = ComposedModifierKt.materializeModifier(composer, Modifier.Companion)
            val storeRowFactory = ComposeUiNode.Companion.getConstructor()
            ComposerKt.sourceInformationMarkerStart(
                composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
            )
            if (composer.getApplier() !is Applier<*>)
                ComposablesKt.invalidApplier()
            composer.startReusableNode()
            if (composer.getInserting()) {
                composer.createNode(storeRowFactory)
            } else {
                composer.useNode()
            }
            val storeRowUpdater = Updater.constructor_impl(composer)
            Updater.set_impl_2(storeRowUpdater, storeRowMeasurePolicy, ComposeUiNode.Companion.getSetMeasurePolicy())
            Updater.set_impl_2(storeRowUpdater, storeRowCompositionLocalMaps, ComposeUiNode.Companion.getSetResolvedCompositionLocals())
            val storeRowSetHash = ComposeUiNode.Companion.getSetCompositeKeyHash()
            if (storeRowUpdater.getInserting() || storeRowUpdater.rememberedValue() != storeRowCompositeHash) {
                storeRowUpdater.updateRememberedValue(storeRowCompositeHash)
                storeRowUpdater.apply(storeRowCompositeHash, storeRowSetHash)
            }
            Updater.set_impl_2(storeRowUpdater, storeRowMaterialized, ComposeUiNode.Companion.getSetModifier())
            ComposerKt.sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
            val dp8 = 8f
            // The store icon sits in a 26dp square with 8dp corners, on primary at 10% alpha. The
            // icon itself is 14dp, centered by the box.
            val iconBoxModifier = BackgroundKt.`background_bw27NRU$default`(
                ClipKt.clip(
                    SizeKt.size_3ABfNKs(Modifier.Companion, Dp.constructor_impl(26f)),
                    RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(dp8))
                ),
                Color.`copy_wmQWz5c$default`(
                    MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).getPrimary_0d7_KjU(),
                    0.1f, 0.0f, 0.0f, 0.0f, 14, null
                ),
                null,
                2,
                null
            )
            val iconBoxAlignment = Alignment.Companion.getCenter()
            ComposerKt.sourceInformationMarkerStart(
                composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo"
            )
            val iconBoxMeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(iconBoxAlignment, false)
            ComposerKt.sourceInformationMarkerStart(
                composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh"
            )
            val iconBoxCompositeHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val iconBoxCompositionLocalMaps = composer.getCurrentCompositionLocalMap()
            val iconBoxMaterialized = ComposedModifierKt.materializeModifier(composer, iconBoxModifier)
            val iconBoxFactory = ComposeUiNode.Companion.getConstructor()
            ComposerKt.sourceInformationMarkerStart(
                composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
            )
            if (composer.getApplier() !is Applier<*>)
                ComposablesKt.invalidApplier()
            composer.startReusableNode()
            if (composer.getInserting()) {
                composer.createNode(iconBoxFactory)
            } else {
                composer.useNode()
            }
            val iconBoxUpdater = Updater.constructor_impl(composer)
            Updater.set_impl_2(iconBoxUpdater, iconBoxMeasurePolicy, ComposeUiNode.Companion.getSetMeasurePolicy())
            Updater.set_impl_2(iconBoxUpdater, iconBoxCompositionLocalMaps, ComposeUiNode.Companion.getSetResolvedCompositionLocals())
            val iconBoxSetHash = ComposeUiNode.Companion.getSetCompositeKeyHash()
            if (iconBoxUpdater.getInserting() || iconBoxUpdater.rememberedValue() != iconBoxCompositeHash) {
                iconBoxUpdater.updateRememberedValue(iconBoxCompositeHash)
                iconBoxUpdater.apply(iconBoxCompositeHash, iconBoxSetHash)
            }
            Updater.set_impl_2(iconBoxUpdater, iconBoxMaterialized, ComposeUiNode.Companion.getSetModifier())
            ComposerKt.sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
            IconKt.Icon_ww6aTOc(
                StorefrontKt.getStorefront(Icons.Filled.INSTANCE),
                null,
                SizeKt.size_3ABfNKs(Modifier.Companion, Dp.constructor_impl(dp14)),
                MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).getPrimary_0d7_KjU(),
                composer,
                432,
                0
            )
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            val dp7 = 7f
            SpacerKt.Spacer(SizeKt.width_3ABfNKs(Modifier.Companion, Dp.constructor_impl(dp7)), composer, 6)
            // A null merchant shows a fallback store name, so the row never renders empty.
            val storeName = merchant?.getStoreName() ?: "فروشگاه نمونه"
            TextKt.Text__4IGK_g(
                storeName,
                null,
                0L,
                TextUnitKt.getSp(14),
                null,
                FontWeight.Companion.getExtraBold(),
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                199680,
                0,
                131030
            )
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(dp7)), composer, 6)

            // Payment code chip, shown only when a code is present
            composer.startReplaceGroup(-1233873271)
            // A blank code, including one made only of whitespace, hides the chip and the 4dp
            // spacer after it.
            if (!code.isBlank()) {
                val dp6 = 6f
                // The chip background is primary at 7% alpha, clipped to 10dp corners. Its padding
                // is 10dp left and right and 6dp top and bottom, applied inside the background.
                val codeChipModifier = PaddingKt.padding_VpY3zN4(
                    BackgroundKt.`background_bw27NRU$default`(
                        ClipKt.clip(
                            Modifier.Companion,
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(dp10))
                        ),
                        Color.`copy_wmQWz5c$default`(
                            MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).getPrimary_0d7_KjU(),
                            0.07f, 0.0f, 0.0f, 0.0f, 14, null
                        ),
                        null,
                        2,
                        null
                    ),
                    Dp.constructor_impl(dp10),
                    Dp.constructor_impl(dp6)
                )
                ComposerKt.sourceInformationMarkerStart(
                    composer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo"
                )
                val chipMeasurePolicy = RowKt.rowMeasurePolicy(
                    Arrangement.INSTANCE.getStart(),
                    Alignment.Companion.getCenterVertically(),
                    composer,
                    48
                )
                ComposerKt.sourceInformationMarkerStart(
                    composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh"
                )
                val chipCompositeHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
                val chipCompositionLocalMaps = composer.getCurrentCompositionLocalMap()
                val chipMaterialized = ComposedModifierKt.materializeModifier(composer, codeChipModifier)
                val chipFactory = ComposeUiNode.Companion.getConstructor()
                ComposerKt.sourceInformationMarkerStart(
                    composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
                )
                if (composer.getApplier() !is Applier<*>)
                    ComposablesKt.invalidApplier()
                composer.startReusableNode()
                if (composer.getInserting()) {
                    composer.createNode(chipFactory)
                } else {
                    composer.useNode()
                }
                val chipUpdater = Updater.constructor_impl(composer)
                Updater.set_impl_2(chipUpdater, chipMeasurePolicy, ComposeUiNode.Companion.getSetMeasurePolicy())
                Updater.set_impl_2(chipUpdater, chipCompositionLocalMaps, ComposeUiNode.Companion.getSetResolvedCompositionLocals())
                val chipSetHash = ComposeUiNode.Companion.getSetCompositeKeyHash()
                if (chipUpdater.getInserting() || chipUpdater.rememberedValue() != chipCompositeHash) {
                    chipUpdater.updateRememberedValue(chipCompositeHash)
                    chipUpdater.apply(chipCompositeHash, chipSetHash)
                }
                Updater.set_impl_2(chipUpdater, chipMaterialized, ComposeUiNode.Companion.getSetModifier())
                ComposerKt.sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
                TextKt.Text__4IGK_g(
                    "کد پرداخت: " + Fmt.INSTANCE.compactCode(code),
                    null,
                    MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).getPrimary_0d7_KjU(),
                    TextUnitKt.getSp(13),
                    null,
                    FontWeight.Companion.getBold(),
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    199680,
                    0,
                    131026
                )
                SpacerKt.Spacer(SizeKt.width_3ABfNKs(Modifier.Companion, Dp.constructor_impl(dp6)), composer, 6)
                IconKt.Icon_ww6aTOc(
                    ContentCopyKt.getContentCopy(Icons.Filled.INSTANCE),
                    "کپی کد پرداخت",
                    PaddingKt.padding_3ABfNKs(
                        ClipKt.clip(
                            SizeKt.size_3ABfNKs(Modifier.Companion, Dp.constructor_impl(dp14)),
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(dp6))
                        ),
                        Dp.constructor_impl(0f)
                    ),
                    MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).getPrimary_0d7_KjU(),
                    composer,
                    48,
                    0
                )
                ComposerKt.sourceInformationMarkerEnd(composer)
                composer.endNode()
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(4f)), composer, 6)
            }
            composer.endReplaceGroup()
            // The hint is centered, so wrapped lines stay centered under the QR code.
            TextKt.Text__4IGK_g(
                "مشتری با اپ نمونه این بارکد را اسکن می\u200cکند",
                null,
                MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).getOnSurfaceVariant_0d7_KjU(),
                TextUnitKt.getSp(10),
                null,
                null,
                null,
                0L,
                null,
                TextAlign.box_impl(TextAlign.Companion.getCenter_e0LSkKk()),
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                3078,
                0,
                130546
            )
            // A blank account number is treated like a missing one, so no empty label is shown.
            val accountNumberPretty = merchant?.getAccountNumberPretty()?.takeIf { !it.isBlank() }
            // This replace group wraps the optional account line so its presence does not shift
            // later slots.
            composer.startReplaceGroup(-1233807866)
            if (accountNumberPretty != null) {
                SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(dp8)), composer, 6)
                TextKt.Text__4IGK_g(
                    "شماره حساب تسویه: " + accountNumberPretty,
                    null,
                    MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).getOnSurfaceVariant_0d7_KjU(),
                    TextUnitKt.getSp(10),
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    3072,
                    0,
                    131058
                )
            }
            composer.endReplaceGroup()
            // adData is null when no ad state is available. A null, disabled or empty ad set shows
            // neither the banner nor its 12dp spacer.
            val adData = ReceiveScreenKt.`ReceiveScreen$lambda$16`(adsDelegate)
            composer.startReplaceGroup(-1233786924)
            if (adData != null && adData.getEnabled() && !adData.getItems().isEmpty()) {
                SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(dp12)), composer, 6)
                // Taps on the banner go to onPayMerchant.
                AdBannerKt.AdBanner(adData, onPayMerchant, composer, 0)
            }
            composer.endReplaceGroup()
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(dp10)), composer, 6)

            // Share button; the click handler is remembered per payload, merchant and context
            val shareShape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(dp12))
            // The share button spans the full column width inside the 18dp side padding.
            val shareModifier = SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null)
            composer.startReplaceGroup(-1233770686)
            // The share handler is cached in the composition and rebuilt only when payload,
            // merchant or ctx changes, or when nothing is stored yet. ctx is compared by instance.
            // Dropping a key here would let a click share an older payload or store name.
            val invalid = composer.changed(payload) or composer.changed(merchant) or composer.changedInstance(ctx)
            var onShare = composer.rememberedValue()
            // Empty marks a slot that has never been written, so the first pass always stores a
            // handler.
            if (invalid || onShare == Composer.Companion.getEmpty()) {
                onShare = { sharePaymentCode(payload, merchant, ctx) }
                composer.updateRememberedValue(onShare)
            }
            // The cast holds because this slot only ever receives the lambda built just above.
            @Suppress("UNCHECKED_CAST")
            val onShareClick = onShare as () -> Unit
            composer.endReplaceGroup()
            ButtonKt.OutlinedButton(
                onShareClick,
                shareModifier,
                false,
                shareShape,
                null,
                null,
                null,
                null,
                null,
                `ComposableSingletons$ReceiveScreenKt`.INSTANCE.`getLambda_1$merchant_release`(),
                composer,
                805306416,
                500
            )
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(dp10)), composer, 6)

            // Poster studio entry
            val posterShape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(dp14))
            // The fill uses primary at 6% alpha and the border primary at 35%, keeping the entry
            // visibly outlined but light.
            val posterColor = Color.`copy_wmQWz5c$default`(
                MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).getPrimary_0d7_KjU(),
                0.06f, 0.0f, 0.0f, 0.0f, 14, null
            )
            val posterBorder = BorderStrokeKt.BorderStroke_cXLIe8U(
                Dp.constructor_impl(1f),
                Color.`copy_wmQWz5c$default`(
                    MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).getPrimary_0d7_KjU(),
                    0.35f, 0.0f, 0.0f, 0.0f, 14, null
                )
            )
            // The clip comes before clickable, so the press indication stays inside the 14dp
            // rounded shape instead of the full rectangle.
            SurfaceKt.Surface_T9BRK9s(
                ClickableKt.`clickable_XHw0xAI$default`(
                    ClipKt.clip(
                        SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null),
                        RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(dp14))
                    ),
                    false,
                    null,
                    null,
                    onOpenPosterStudio,
                    7,
                    null
                ),
                posterShape,
                posterColor,
                0L,
                0.0f,
                0.0f,
                posterBorder,
                `ComposableSingletons$ReceiveScreenKt`.INSTANCE.`getLambda_2$merchant_release`(),
                composer,
                12582912,
                56
            )
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(dp10)), composer, 6)

            // Receipt scanner entry
            val scanShape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(dp14))
            // The same clip-then-clickable order as the poster entry keeps the press indication
            // inside the 14dp corners.
            val scanModifier = ClickableKt.`clickable_XHw0xAI$default`(
                ClipKt.clip(
                    SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null),
                    RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(dp14))
                ),
                false,
                null,
                null,
                onScanReceipt,
                7,
                null
            )
            // The Surface color is transparent, so only the content and the press indication show.
            SurfaceKt.Surface_T9BRK9s(
                scanModifier,
                scanShape,
                Color.Companion.getTransparent_0d7_KjU(),
                0L,
                0.0f,
                0.0f,
                null,
                `ComposableSingletons$ReceiveScreenKt`.INSTANCE.`getLambda_3$merchant_release`(),
                composer,
                12583296,
                120
            )
            // The outer column is closed only after all its children, including both Surface
            // entries, have been emitted.
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            // This end is paired with the start above. Both run only while tracing is active.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
    }

    /**
     * Shares the raw payload as plain text through the system chooser. A null payload does
     * nothing, so the chooser never opens with an empty message. A null merchant falls back to a
     * generic store name in the message.
     */
    private fun sharePaymentCode(payload: String?, merchant: DashboardMerchant?, ctx: Context) {
        if (payload != null) {
            val sendIntent = Intent("android.intent.action.SEND")
            sendIntent.setType("text/plain")
            val storeName = merchant?.getStoreName() ?: "فروشگاه"
            sendIntent.putExtra("android.intent.extra.TEXT", "پرداخت به " + storeName + " با نمونه:\n" + payload)
            // A failure to open the chooser is ignored.
            runCatching {
                ctx.startActivity(Intent.createChooser(sendIntent, "اشتراک کد پرداخت"))
            }
        }
    }
}
