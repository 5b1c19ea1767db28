/*
 * Builds raw ESC/POS byte streams for a thermal printer: customer receipts, kitchen tickets, sales
 * reports, a test page and a cash-drawer kick. Each public builder writes commands in print order
 * into a ByteArrayOutputStream, starting with INIT and, apart from the drawer kick, ending with
 * line feeds and a cut. Receipt item and modifier lines are drawn with Canvas into a 576-dot
 * bitmap and sent as raster images. All other text sits on a 48-column grid built by twoCol,
 * wrapText and the dividers. Printer style persists between commands, so each section sets its own
 * style and resets it afterwards.
 */
package com.example.megapospointofsale.printer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no instance state; every constant and builder lives in the companion object, so callers
 * use calls like EscPosCommands.buildReceipt(...) without creating an instance.
 */
class EscPosCommands {

    companion object {

        /**
         * Prefix bytes of the two ESC/POS command families; every control sequence below starts
         * with one of them.
         */
        private const val ESC: Byte = 0x1B
        private const val GS: Byte  = 0x1D
        /**
         * Characters per row at normal text size, the grid that divider, twoCol and wrapText lay
         * text on; it only matches the paper when SIZE_NORMAL is active.
         */
        private const val LINE_WIDTH = 48
        /**
         * Dot width of the raster images from renderBitmapLine; at 8 dots per byte each image row
         * is (576 + 7) / 8 = 72 bytes.
         */
        private const val PRINTER_DOTS = 576
        private const val ITEM_FONT_SIZE = 31  // bold + big for item lines
        private const val HALF_WIDTH     = 24

        // ════════════════════════════════════════════════════════════════
        // CONTROL SEQUENCES
        // ════════════════════════════════════════════════════════════════
        val INIT: ByteArray = byteArrayOf(ESC, 0x40)
        val LF:   ByteArray = byteArrayOf(0x0A)

        /**
         * ESC ! sends a whole print-mode byte, and these four differ only in that byte, so the
         * last one written replaces any size set before it.
         */
        val SIZE_NORMAL: ByteArray = byteArrayOf(ESC, 0x21, 0x00)
        val SIZE_TALL:   ByteArray = byteArrayOf(ESC, 0x21, 0x10)
        val SIZE_WIDE:   ByteArray = byteArrayOf(ESC, 0x21, 0x20)
        val SIZE_HUGE:   ByteArray = byteArrayOf(ESC, 0x21, 0x30)

        /**
         * Each one turns emphasis (ESC E) and double-strike (ESC G) on or off together in a single
         * write, so BOLD_OFF clears both.
         */
        val BOLD_ON:  ByteArray = byteArrayOf(ESC, 0x45, 0x01, ESC, 0x47, 0x01)
        val BOLD_OFF: ByteArray = byteArrayOf(ESC, 0x45, 0x00, ESC, 0x47, 0x00)

        val DOUBLE_STRIKE_ON:  ByteArray = byteArrayOf(ESC, 0x47, 0x01)
        val DOUBLE_STRIKE_OFF: ByteArray = byteArrayOf(ESC, 0x47, 0x00)

        /**
         * GS B toggles white-on-black printing; in each use here it is followed by INVERT_OFF or
         * styleReset before normal text resumes.
         */
        val INVERT_ON:  ByteArray = byteArrayOf(GS, 0x42, 0x01)
        val INVERT_OFF: ByteArray = byteArrayOf(GS, 0x42, 0x00)

        val ALIGN_LEFT:   ByteArray = byteArrayOf(ESC, 0x61, 0x00)
        val ALIGN_CENTER: ByteArray = byteArrayOf(ESC, 0x61, 0x01)
        val ALIGN_RIGHT:  ByteArray = byteArrayOf(ESC, 0x61, 0x02)

        /**
         * GS V with this argument cuts the paper; each builder that cuts writes feedLines(5) just
         * before it.
         */
        val CUT_PAPER: ByteArray = byteArrayOf(GS, 0x56, 0x01)

        /**
         * ESC p pulses a drawer-kick pin: the third byte selects the pin and the last two set the
         * pulse timing, so the two constants differ only in the pin byte.
         */
        val CASH_DRAWER_PIN2: ByteArray = byteArrayOf(ESC, 0x70, 0x00, 0x19, 0x78.toByte())
        val CASH_DRAWER_PIN5: ByteArray = byteArrayOf(ESC, 0x70, 0x01, 0x19, 0x78.toByte())

        /**
         * Returns to plain text: normal size, no bold or double-strike, no inversion. Alignment is
         * left as it is, so callers reset it separately.
         */
        private fun styleReset():        ByteArray = SIZE_NORMAL + BOLD_OFF + DOUBLE_STRIKE_OFF + INVERT_OFF
        /**
         * Double-width bold heading style for kitchen-ticket and report titles, undone with
         * styleReset.
         */
        private fun styleSectionHeader():ByteArray = SIZE_WIDE + BOLD_ON + DOUBLE_STRIKE_ON
        /**
         * Normal-size bold, used for kitchen-ticket item notes.
         */
        private fun styleItemBold():     ByteArray = SIZE_NORMAL + BOLD_ON + DOUBLE_STRIKE_ON

        // ════════════════════════════════════════════════════════════════
        // RENDER TWO-COLUMN LINE AS BITMAP — wraps LEFT, fixed RIGHT column
        // Left text of any length wraps naturally. Price/qty always on right.
        // ════════════════════════════════════════════════════════════════
        private fun renderBitmapLine(
            leftText: String,
            rightText: String,
            fontSize: Int = ITEM_FONT_SIZE,
            bold: Boolean = true,
            paperDots: Int = PRINTER_DOTS
        ): ByteArray {
            // Draws one two-column line as an image and returns a complete GS v 0 command. The
            // left text wraps over as many rows as it needs, and the right text sits on the first
            // row only, aligned to the paper edge. As an image it ignores the printer's text size,
            // bold and alignment settings, and fontSize is a pixel height on the canvas.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color     = Color.BLACK
                textSize  = fontSize.toFloat()
                typeface  = if (bold) Typeface.create("sans-serif", Typeface.BOLD)
                else Typeface.create("sans-serif", Typeface.NORMAL)
            }

            // The right column is measured in pixels with the same paint, so the wrap limit adapts
            // to the real price width rather than to a character count.
            val rightWidth = paint.measureText(rightText)
            val margin     = 2f
            // Max width for left text = full paper width minus right column minus a font-sized gap
            val maxLeftWidth = paperDots - rightWidth - fontSize.toFloat() - 4f

            // Word-wrap left text manually into lines that fit maxLeftWidth
            val words   = leftText.split(" ")
            // Greedy wrap: a word joins the current row while the measured row stays within
            // maxLeftWidth; otherwise the row is closed and the word starts a new one. With font
            // 31 and a price 90 px wide the limit is 576 - 90 - 31 - 4 = 451 px. A single word
            // wider than the limit still gets a row of its own and is not split.
            val lines   = mutableListOf<String>()
            var current = ""
            for (word in words) {
                val test = if (current.isEmpty()) word else "$current $word"
                if (paint.measureText(test) <= maxLeftWidth) {
                    current = test
                } else {
                    if (current.isNotEmpty()) lines.add(current)
                    current = word
                }
            }
            // Flushes the last row. An empty leftText leaves lines empty, and the maxOf below
            // still gives it the height of one row.
            if (current.isNotEmpty()) lines.add(current)

            // Each row is 4 px taller than the font, and the image gets 8 px of extra padding: two
            // wrapped rows at size 31 give 35 * 2 + 8 = 78 pixel rows, and an empty left side
            // gives 43.
            val lineHeight = fontSize + 4
            val totalHeight = lineHeight * maxOf(1, lines.size) + 8  // extra padding

            // The bitmap is filled white, so unpainted pixels read as light and become unset bits
            // in the conversion below.
            val bitmap = Bitmap.createBitmap(paperDots, totalHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)

            // Draw each wrapped line of left text
            paint.textAlign = Paint.Align.LEFT
            // The first baseline is one lineHeight down so the glyphs of the first row fall inside
            // the image, and each later row steps down by lineHeight.
            var y = lineHeight.toFloat()
            for (line in lines) {
                canvas.drawText(line, margin, y, paint)
                y += lineHeight
            }

            // Draw right part on first line only
            paint.textAlign = Paint.Align.RIGHT
            // Uses the first row's baseline, right-aligned 2 px in from the edge; an empty
            // rightText draws nothing.
            canvas.drawText(rightText, paperDots - margin, lineHeight.toFloat(), paint)

            // Convert bitmap to raw ESC/POS GS v 0
            val widthBytes = (paperDots + 7) / 8
            val height     = bitmap.height
            val out        = ByteArrayOutputStream()
            for (row in 0 until height) {
                for (bx in 0 until widthBytes) {
                    var byte = 0
                    for (bit in 0 until 8) {
                        val px = bx * 8 + bit
                        if (px < paperDots) {
                            val p   = bitmap.getPixel(px, row)
                            val avg = (Color.red(p) + Color.green(p) + Color.blue(p)) / 3
                            if (avg < 128) byte = byte or (1 shl (7 - bit))
                        }
                    }
                    out.write(byte)
                }
            }
            // Frees the pixel memory right after conversion, because a new bitmap is created for
            // every printed line.
            bitmap.recycle()

            // GS v 0 header with mode 0, then the width in bytes and the height in dots, each as
            // two little-endian bytes: 72 bytes and 78 rows are sent as 0x48 0x00 and 0x4E 0x00.
            val header = byteArrayOf(
                GS, 0x76, 0x30, 0x00,
                (widthBytes and 0xFF).toByte(),
                ((widthBytes shr 8) and 0xFF).toByte(),
                (height and 0xFF).toByte(),
                ((height shr 8) and 0xFF).toByte()
            )
            return header + out.toByteArray()
        }

        // ════════════════════════════════════════════════════════════════
        // RECEIPT  — order header, customer info, items, charges, totals
        // ════════════════════════════════════════════════════════════════
        fun buildReceipt(orderData: Map<String, Any?>): ByteArray {
            // Builds a customer receipt in fixed order: order-type banner, order number, customer
            // details, date, store header, items with merged modifiers and notes, special
            // instructions, charges, paid status, footer, feed and cut. Missing or mistyped map
            // values fall back to defaults. On any exception the error is logged and the bytes
            // written so far are returned, so the result can be a ticket cut short that lacks the
            // cut command.
            val out = ByteArrayOutputStream()
            try {
                out.write(INIT)

                // The type is upper-cased and folded by substring: "home delivery" becomes
                // DELIVERY and "pos sale" becomes IN-STORE. The default "In-Store" comes out as
                // IN-STORE through the else branch, because its hyphen prevents the INSTORE match.
                val rawType   = (orderData["orderType"] as? String ?: "In-Store").uppercase()
                val orderType = when {
                    rawType.contains("DELIVER")                               -> "DELIVERY"
                    rawType.contains("COLLECTION")                            -> "COLLECTION"
                    rawType.contains("INSTORE") || rawType.contains("POS")    -> "IN-STORE"
                    else                                                       -> rawType
                }

                // The banner is huge, bold and inverted, with a space added on each side so the
                // dark background extends past the letters. Each style is switched off again
                // before left alignment resumes.
                out.write(LF)
                out.write(ALIGN_CENTER)
                out.write(SIZE_HUGE)
                out.write(BOLD_ON)
                out.write(INVERT_ON)
                out.write(text(" $orderType "))
                out.write(LF)
                out.write(INVERT_OFF)
                out.write(BOLD_OFF)
                out.write(SIZE_NORMAL)
                out.write(ALIGN_LEFT)
                out.write(LF)

                // The order-number line is left out when the id is missing or blank.
                val orderId = orderData["orderId"] as? String ?: ""
                if (orderId.isNotBlank()) {
                    out.write(ALIGN_CENTER)
                    out.write(SIZE_WIDE)
                    out.write(BOLD_ON)
                    out.write(text("ORDER #$orderId"))
                    out.write(LF)
                    out.write(styleReset())
                    out.write(ALIGN_LEFT)
                }

                // Only a payment method of CARD, in any letter case, counts as paid. Anything
                // else, including a missing value that defaults to Cash, prints NOT PAID at the
                // bottom.
                val paymentMethod = (orderData["paymentMethod"] as? String ?: "Cash").uppercase()
                val isPaidOrder   = paymentMethod == "CARD"

                // ── CUSTOMER INFO ─────────────────────────────────────────
                out.write(doubleDivider())
                // The fields are trimmed, so whitespace-only values count as blank and their lines
                // are left out.
                val custPhone    = (orderData["customerPhone"]   as? String ?: "").trim()
                val custName     = (orderData["customerName"]    as? String ?: "").trim()
                val custAddress  = (orderData["customerAddress"] as? String ?: "").trim()
                val postcode     = (orderData["postCode"]        as? String ?: "").trim()

// Phone first
                if (custPhone.isNotBlank()) {
                    out.write(BOLD_ON)
                    out.write(text(custPhone))
                    out.write(LF)
                }
                if (custName.isNotBlank()) {
                    out.write(BOLD_ON)
                    out.write(text("Name:$custName"))
                    out.write(LF)
                }

// Address
                if (custAddress.isNotBlank()) {
                    out.write(LF)
                    out.write(BOLD_ON)
                    // The address is wrapped at word boundaries on the 48-character grid, so the
                    // printer does not break words in the middle.
                    wrapText(out, custAddress, LINE_WIDTH)
                }
                // The postcode gets its own line only when the address does not already contain
                // it. The check is case-sensitive, so "SW1A 1AA" inside the address is not printed
                // twice, but "sw1a 1aa" would be.
                if (postcode.isNotBlank() && !custAddress.contains(postcode)) {
                    out.write(BOLD_ON)
                    out.write(text(postcode))
                    out.write(LF)
                }

// Date/time
                val dateTime = SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.UK).format(Date())
                out.write(ALIGN_RIGHT)
                out.write(BOLD_ON)
                out.write(text(dateTime))
                out.write(LF)
                out.write(ALIGN_LEFT)

// ── STORE HEADER ──────────────────────────────────────────
                out.write(divider())
                // The store block, including the store phone, prints only when the name is
                // non-blank. It then ends with a dashed line, and another dashed line follows in
                // every case, so receipts with a store name show two in a row here.
                val storeName  = orderData["storeName"]  as? String ?: ""
                val storePhone = orderData["storePhone"] as? String
                if (storeName.isNotBlank()) {
                    out.write(ALIGN_CENTER)
                    out.write(BOLD_ON)
                    out.write(text(storeName))
                    out.write(LF)
                    out.write(BOLD_OFF)
                    if (!storePhone.isNullOrBlank()) { out.write(text(storePhone)); out.write(LF) }
                    out.write(ALIGN_LEFT)
                    out.write(divider())
                }
                out.write(divider())

                // ── ITEMS ─────────────────────────────────────────────────
                val items = orderData["items"] as? List<Map<String, Any>> ?: emptyList()
                for (map in items) {
                    // A variant is appended unless it is blank or equal to the name, so "Pizza"
                    // with "Large" prints "Pizza Large".
                    var name = map["name"] as? String ?: "Unnamed Item"
                    val nv = (map["nameVariant"] as? String ?: "").trim()
                    if (nv.isNotBlank() && nv != name) name = "$name $nv"

                    // When the item map has a total key, that value is printed as it is; otherwise
                    // price is multiplied by qty, so price 4.50 with qty 3 prints £13.50. A
                    // missing qty counts as 1.
                    val qty       = toInt(map["qty"])
                    val itemPrice = toDbl(map["total"] ?: map["price"])
                    val itemTotal = if (map.containsKey("total")) itemPrice else itemPrice * qty
                    // The bullet here is drawn by the bitmap font, not sent as the single byte
                    // that text() uses.
                    val leftText  = "$qty  •  $name"

                    // Item line via bitmap
                    out.write(renderBitmapLine(leftText, fmtPrice(itemTotal), ITEM_FONT_SIZE, bold = true))
                    // Resets the style after each raster line so the text that follows starts
                    // plain.
                    out.write(styleReset())

                    // Modifiers — grouped by name, as bitmap
                    val rawModifiers = map["modifiers"] as? List<Any> ?: emptyList()

                    // Group by name, summing price and qty
                    val modGroups = mutableMapOf<String, Pair<Double, Int>>()  // name -> (totalPrice, totalQty)
                    // Modifiers are merged by cleaned name, summing both price and quantity. Plain
                    // string entries add 1 to the quantity and nothing to the price, and map
                    // entries without a usable name are skipped.
                    for (mod in rawModifiers) {
                        if (mod is Map<*, *>) {
                            // Strips a trailing "x N" in any case, so "Cheese x2" and "Cheese"
                            // share one group: with modqty 2 and 1 and prices 1.00 and 0.50 they
                            // print once as quantity 3 at £1.50.
                            val mName = ((mod["name"] as? String ?: mod["modName"] as? String) ?: "")
                                .trim()
                                .replace(Regex("\\s*x\\s*\\d+\\s*$", RegexOption.IGNORE_CASE), "")
                                .trim()
                            if (mName.isBlank()) continue
                            val mPrice = toDbl(mod["price"] ?: mod["modPrice"])
                            // The quantity is read from modqty, then modQty, and defaults to 1.
                            val mQty   = toInt(mod["modqty"] ?: mod["modQty"] ?: 1)
                            val existing = modGroups[mName]
                            modGroups[mName] = if (existing != null)
                                Pair(existing.first + mPrice, existing.second + mQty)
                            else
                                Pair(mPrice, mQty)
                        } else if (mod is String && mod.isNotBlank()) {
                            modGroups[mod] = modGroups[mod]?.let { Pair(it.first, it.second + 1) } ?: Pair(0.0, 1)
                        }
                    }

                    // Print in first-seen order
                    for ((mName, tuple) in modGroups) {
                        // mutableMapOf keeps insertion order, which gives the first-seen order.
                        val modPrice = tuple.first
                        val modQty   = tuple.second
                        // The quantity is shown only above 1, after a second bullet, so a group of
                        // 3 reads "   • Cheese •3". The price column stays empty for modifiers
                        // totalling zero or less.
                        val modLabel = if (modQty > 1) "   • $mName •$modQty" else "   • $mName"
                        val modRight = if (modPrice > 0.0) fmtPrice(modPrice) else ""
                        // Modifier rows use the same renderer as items, but in regular weight.
                        out.write(renderBitmapLine(modLabel, modRight, ITEM_FONT_SIZE, false))
                    }

                    // Item notes are sent as character text, so non-ASCII characters other than
                    // the pound sign and bullet print as '?'.
                    val itemNote = (map["note"] as? String ?: "").trim()
                    if (itemNote.isNotBlank()) {
                        out.write(BOLD_ON)
                        out.write(text("   * NOTE: $itemNote"))
                        out.write(LF)
                        out.write(BOLD_OFF)
                    }
                    // A blank line separates each item's block from the next one.
                    out.write(LF)
                }

                // ── GENERAL NOTE ──────────────────────────────────────────
                val orderNotes = (orderData["notes"] as? String
                    ?: orderData["generalNote"] as? String ?: "").trim()
                // The note comes from notes, falling back to generalNote only when notes is absent
                // or not a string. It is wrapped two characters short of the full width.
                if (orderNotes.isNotBlank()) {
                    out.write(doubleDivider())
                    out.write(INVERT_ON)
                    out.write(BOLD_ON)
                    out.write(text(" SPECIAL INSTRUCTIONS "))
                    out.write(LF)
                    out.write(INVERT_OFF)
                    out.write(BOLD_OFF)
                    out.write(LF)
                    out.write(BOLD_ON)
                    wrapText(out, orderNotes, LINE_WIDTH - 2)
                    out.write(BOLD_OFF)
                    out.write(LF)
                }

                // ── CHARGES & TOTALS ──────────────────────────────────────
                out.write(doubleDivider())
                // The subtotal is derived, not read: total minus the delivery and service charges
                // plus the discount. A total of 25.00 with 3.00 delivery, 1.00 service and 2.00
                // discount prints Subtotal £23.00. Missing values count as 0, so with only a total
                // the subtotal equals the total.
                val deliveryCharge = toDbl(orderData["deliveryCharge"])
                val serviceCharge  = toDbl(orderData["serviceCharge"])
                val discount       = toDbl(orderData["discount"])
                val discountPct    = toDbl(orderData["discountPercentage"])
                val total          = toDbl(orderData["total"])
                val subtotal       = total - deliveryCharge - serviceCharge + discount

                out.write(BOLD_ON)
                out.write(text(twoCol("Subtotal", fmtPrice(subtotal))))
                out.write(LF)
                if (discount > 0.0) {
                    // The percentage is truncated in the label, so 12.5 shows as 12%; without a
                    // percentage the label is just Discount. The amount gets a leading minus, as
                    // in -£2.00.
                    val dl = if (discountPct > 0.0) "Discount (${discountPct.toInt()}%)" else "Discount"
                    out.write(BOLD_ON)
                    out.write(text(twoCol(dl, "-" + fmtPrice(discount))))
                    out.write(LF)
                }
                // The delivery and service lines appear only for positive amounts.
                if (deliveryCharge > 0.0) {
                    out.write(BOLD_ON)
                    out.write(text(twoCol("Delivery Charge", fmtPrice(deliveryCharge))))
                    out.write(LF)
                }
                if (serviceCharge > 0.0) {
                    out.write(BOLD_ON)
                    out.write(text(twoCol("Service Charge", fmtPrice(serviceCharge))))
                    out.write(LF)
                }

                out.write(divider())
                out.write(SIZE_WIDE)
                out.write(BOLD_ON)
                out.write(ALIGN_CENTER)
                // PAID (card) or NOT PAID
                val paidStatus = if (isPaidOrder) "PAID" else "NOT PAID"
                // Prints the full order total in double width, labelled by the payment check
                // above.
                out.write(text("${paidStatus}: ${fmtPrice(total)}"))
                out.write(LF)
                out.write(ALIGN_LEFT)
                out.write(styleReset())
                out.write(doubleDivider())

                // ── FOOTER ────────────────────────────────────────────────
                out.write(LF)
                out.write(ALIGN_CENTER)
                out.write(BOLD_ON)
                out.write(text("Thank you for your order!"))
                out.write(LF)
                if (storeName.isNotBlank()) {
                    out.write(BOLD_ON)
                    out.write(text(storeName))
                    out.write(LF)
                }
                out.write(LF)
                out.write(SIZE_NORMAL)
                out.write(BOLD_ON)
                // The footer timestamp includes seconds and is read from the clock separately from
                // the header date.
                val printedAt = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.UK).format(Date())
                out.write(text(printedAt))
                out.write(LF)
                out.write(text("MEGAPOS"))
                out.write(LF)
                out.write(ALIGN_LEFT)
                out.write(feedLines(5))
                out.write(CUT_PAPER)

            } catch (e: Exception) {
                Log.e(TAG, "Error building receipt: ${e.message}", e)
            }
            return out.toByteArray()
        }

        // ════════════════════════════════════════════════════════════════
        // KOT  — plain ESC/POS, no bitmap, kitchen style
        // ════════════════════════════════════════════════════════════════
        fun buildKot(orderData: Map<String, Any>): ByteArray {
            // Builds a kitchen ticket as plain text, without prices, charges or customer details.
            // It prints a heading, then the order type upper-cased but not folded as on the
            // receipt, the order number and time, each item with merged modifiers and notes, the
            // order note and a cut. Errors are handled as in buildReceipt: the error is logged and
            // the partial bytes are returned.
            val out = ByteArrayOutputStream()
            try {
                out.write(INIT)

                out.write(styleSectionHeader())
                out.write(ALIGN_CENTER)
                out.write(text("KITCHEN TICKET"))
                out.write(LF)
                out.write(styleReset())
                out.write(doubleDivider())

                val orderId   = orderData["orderId"]   as? String ?: ""
                val orderType = (orderData["orderType"] as? String ?: "In-Store").uppercase()
                val dateTime  = SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.UK).format(Date())

                out.write(styleSectionHeader())
                out.write(ALIGN_CENTER)
                out.write(text(orderType))
                out.write(LF)
                out.write(styleReset())
                if (orderId.isNotBlank()) {
                    out.write(BOLD_ON)
                    out.write(ALIGN_CENTER)
                    out.write(text("ORDER #$orderId"))
                    out.write(LF)
                }
                out.write(BOLD_ON)
                out.write(ALIGN_CENTER)
                out.write(text(dateTime))
                out.write(LF)
                out.write(LF)

                out.write(doubleDivider())
                out.write(ALIGN_LEFT)

                val items = orderData["items"] as? List<Map<String, Any>> ?: emptyList()
                for (map in items) {
                    val name = map["name"] as? String ?: "Unnamed Item"
                    // Items print in double width as "[qty]  name"; nameVariant is not shown here.
                    val qty  = toInt(map["qty"])

                    out.write(styleSectionHeader())
                    out.write(text("[$qty]  $name"))
                    out.write(LF)
                    out.write(styleReset())

                    val rawModifiers = map["modifiers"] as? List<Any> ?: emptyList()
                    // Modifiers merge by cleaned name as on the receipt, but only their quantities
                    // are summed, so "Bacon x2" with modqty 2 plus "Bacon" prints "+ 3x Bacon".
                    val modGroups    = mutableMapOf<String, Int>()
                    for (mod in rawModifiers) {
                        if (mod is Map<*, *>) {
                            val mName = ((mod["name"] as? String ?: mod["modName"] as? String) ?: "")
                                .trim()
                                .replace(Regex("\\s*x\\s*\\d+\\s*$", RegexOption.IGNORE_CASE), "")
                                .trim()
                            if (mName.isBlank()) continue
                            val mQty = toInt(mod["modqty"] ?: mod["modQty"] ?: 1)
                            modGroups[mName] = (modGroups[mName] ?: 0) + mQty
                        } else if (mod is String && mod.isNotBlank()) {
                            modGroups[mod] = (modGroups[mod] ?: 0) + 1
                        }
                    }
                    for ((mName, mQty) in modGroups) {
                        // The count prefix appears only for quantities above 1.
                        val prefix = if (mQty > 1) "${mQty}x " else ""
                        out.write(BOLD_ON)
                        out.write(text("      + $prefix$mName"))
                        out.write(LF)
                        out.write(BOLD_OFF)
                    }

                    val itemNote = (map["note"] as? String ?: "").trim()
                    if (itemNote.isNotBlank()) {
                        out.write(styleItemBold())
                        out.write(text("      * NOTE: $itemNote"))
                        out.write(LF)
                        out.write(styleReset())
                    }
                    out.write(LF)
                }

                val orderNotes = (orderData["notes"] as? String
                    ?: orderData["generalNote"] as? String ?: "").trim()
                // Uses the same notes/generalNote fallback as the receipt, but prints the note as
                // a single text line and leaves wrapping to the printer.
                if (orderNotes.isNotBlank()) {
                    out.write(doubleDivider())
                    out.write(styleSectionHeader())
                    out.write(ALIGN_CENTER)
                    out.write(text("CUSTOMER NOTE"))
                    out.write(LF)
                    out.write(styleReset())
                    out.write(ALIGN_LEFT)
                    out.write(BOLD_ON)
                    out.write(text(orderNotes))
                    out.write(LF)
                }

                out.write(doubleDivider())
                out.write(feedLines(5))
                out.write(CUT_PAPER)

            } catch (e: Exception) {
                Log.e(TAG, "Error building KOT: ${e.message}", e)
            }
            return out.toByteArray()
        }

        // ════════════════════════════════════════════════════════════════
        // REPORT  — header centred, section headers, two-column lines
        // ════════════════════════════════════════════════════════════════
        fun buildReport(reportData: Map<String, Any>): ByteArray {
            // Prints a titled report from a list of line maps: header entries become double-width
            // section titles and the others become label/value pairs on the 48-column grid. Values
            // must already be formatted strings; a value of any other type prints as an empty
            // column.
            val out = ByteArrayOutputStream()
            try {
                out.write(INIT)

                out.write(ALIGN_CENTER)
                out.write(SIZE_WIDE)
                out.write(BOLD_ON)
                // The title falls back to SALES REPORT when it is missing.
                out.write(text((reportData["title"] as? String) ?: "SALES REPORT"))
                out.write(LF)
                out.write(styleReset())
                out.write(doubleDivider())

                val dateRange = reportData["dateRange"] as? String
                if (!dateRange.isNullOrBlank()) {
                    out.write(ALIGN_CENTER)
                    out.write(BOLD_ON)
                    out.write(text(dateRange))
                    out.write(LF)
                    out.write(BOLD_OFF)
                    out.write(ALIGN_LEFT)
                    out.write(divider())
                }

                val lines = reportData["lines"] as? List<Map<String, Any>> ?: emptyList()
                for (line in lines) {
                    val label    = line["label"]  as? String ?: ""
                    val value    = line["value"]  as? String ?: ""
                    val isBold   = line["bold"]   as? Boolean ?: false
                    val isHeader = line["header"] as? Boolean ?: false

                    // Header entries print only their label, after a blank line, and skip the pair
                    // layout.
                    if (isHeader) {
                        out.write(LF)
                        out.write(styleSectionHeader())
                        out.write(text(label))
                        out.write(LF)
                        out.write(styleReset())
                        continue
                    }
                    // Bold is set explicitly on every pair line, so a bold line does not carry its
                    // bold over to the next one.
                    if (isBold) out.write(BOLD_ON) else out.write(BOLD_OFF)
                    out.write(text(twoCol(label, value)))
                    out.write(LF)
                }

                out.write(doubleDivider())
                out.write(ALIGN_CENTER)
                out.write(BOLD_ON)
                val printedAt = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.UK).format(Date())
                out.write(text(printedAt))
                out.write(LF)
                out.write(text("MEGAPOS"))
                out.write(LF)
                out.write(ALIGN_LEFT)
                out.write(feedLines(5))
                out.write(CUT_PAPER)

            } catch (e: Exception) {
                Log.e(TAG, "Error building report: ${e.message}", e)
            }
            return out.toByteArray()
        }

        // ════════════════════════════════════════════════════════════════
        // TEST PAGE
        // ════════════════════════════════════════════════════════════════
        fun buildTestPage(): ByteArray {
            // Prints fixed samples of each text style, three bitmap item lines and a sample paid
            // total, so the character path and the raster path can both be checked on the printer.
            // Unlike the other builders it has no try/catch, so any exception reaches the caller.
            val out = ByteArrayOutputStream()
            out.write(INIT)

            out.write(ALIGN_CENTER)
            out.write(SIZE_HUGE)
            out.write(BOLD_ON)
            out.write(INVERT_ON)
            out.write(text(" MegaPOS "))
            out.write(LF)
            out.write(INVERT_OFF)
            out.write(styleReset())
            out.write(ALIGN_CENTER)
            out.write(text("Printer Test Page"))
            out.write(LF)
            out.write(doubleDivider())
            out.write(ALIGN_LEFT)

            out.write(text("Normal text"))
            out.write(LF)
            out.write(BOLD_ON);   out.write(text("Bold text"));         out.write(LF); out.write(BOLD_OFF)
            out.write(SIZE_TALL); out.write(text("Double height"));     out.write(LF); out.write(SIZE_NORMAL)
            out.write(SIZE_WIDE); out.write(text("Double width"));      out.write(LF); out.write(SIZE_NORMAL)
            out.write(SIZE_HUGE); out.write(text("HUGE text"));         out.write(LF); out.write(SIZE_NORMAL)
            out.write(INVERT_ON); out.write(text(" Inverted text "));   out.write(LF); out.write(INVERT_OFF)

            out.write(divider())
            // Bitmap sample
            out.write(renderBitmapLine("2  •  Fish & Chips", fmtPrice(12.99), ITEM_FONT_SIZE, true))
            out.write(styleReset())
            out.write(renderBitmapLine("   • Mushy Peas", fmtPrice(1.50), ITEM_FONT_SIZE, false))
            out.write(renderBitmapLine("1  •  Chicken Burger", fmtPrice(8.50), ITEM_FONT_SIZE, true))
            out.write(styleReset())
            out.write(doubleDivider())

            out.write(SIZE_WIDE); out.write(BOLD_ON); out.write(ALIGN_CENTER)
            out.write(text("PAID: ${fmtPrice(22.99)}"))
            out.write(LF); out.write(ALIGN_LEFT); out.write(styleReset())

            out.write(doubleDivider())
            out.write(ALIGN_CENTER)
            val printedAt = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.UK).format(Date())
            out.write(text(printedAt))
            out.write(LF)
            out.write(BOLD_ON)
            out.write(text("Printer is working!"))
            out.write(LF); out.write(BOLD_OFF)
            out.write(feedLines(5))
            out.write(CUT_PAPER)

            return out.toByteArray()
        }

        // ════════════════════════════════════════════════════════════════
        // CASH DRAWER KICK
        // Sends both pin-2 and pin-5 pulses.
        // ════════════════════════════════════════════════════════════════
        fun buildCashDrawerKick(): ByteArray {
            // Writes only the two pulse commands, with no INIT and no cut, so the output can be
            // sent on its own or after another job.
            val out = ByteArrayOutputStream()
            out.write(CASH_DRAWER_PIN2)
            out.write(CASH_DRAWER_PIN5)
            return out.toByteArray()
        }

        // ════════════════════════════════════════════════════════════════
        // PRIVATE HELPERS
        // ════════════════════════════════════════════════════════════════

        private fun text(s: String): ByteArray {
            // Converts each character to one byte. The pound sign and the bullet each become a
            // single fixed byte, other ASCII passes through, and everything else becomes '?'.
            // Because each character becomes one byte, the character counts used by twoCol and
            // wrapText match printed columns.
            val out = ByteArrayOutputStream()
            for (ch in s) {
                when {
                    ch == '£'     -> out.write(0x9C)
                    ch == '•'     -> out.write(0x07)   // bullet
                    ch.code < 128 -> out.write(ch.code)
                    else          -> out.write(0x3F)
                }
            }
            return out.toByteArray()
        }

        /**
         * A full-width rule of 48 characters plus a line feed; it prints at the current size, so
         * it fits one row only after a size reset.
         */
        private fun divider():       ByteArray = text("-".repeat(LINE_WIDTH)) + LF
        private fun doubleDivider(): ByteArray = text("=".repeat(LINE_WIDTH)) + LF
        /**
         * n bare line feeds; each builder that cuts writes five before the cut.
         */
        private fun feedLines(n: Int): ByteArray = ByteArray(n) { 0x0A }

        /**
         * Pads between the two parts so the right part ends at column width: "Subtotal" and
         * "£23.00" at width 48 give 8 characters, then 34 spaces, then 6. A left part longer than
         * width minus the right length minus 1 is cut to that length, which leaves exactly one
         * space before the right part.
         */
        private fun twoCol(left: String, right: String, width: Int = LINE_WIDTH): String {
            val maxLeft = width - right.length - 1
            val l = if (left.length > maxLeft) left.substring(0, maxLeft) else left
            val g = width - l.length - right.length
            return l + (if (g > 0) " ".repeat(g) else " ") + right
        }

        /**
         * Greedy word wrap by character count; each finished line is written with a line feed. A
         * line is flushed only when adding the next word would exceed maxWidth, so a line of
         * exactly maxWidth characters is kept. A word longer than maxWidth is written whole on its
         * own line.
         */
        private fun wrapText(out: ByteArrayOutputStream, s: String, maxWidth: Int) {
            val words = s.split(" ")
            var line  = ""
            for (word in words) {
                val test = if (line.isEmpty()) word else "$line $word"
                if (test.length > maxWidth) {
                    if (line.isNotEmpty()) { out.write(text(line)); out.write(LF) }
                    line = word
                } else {
                    line = test
                }
            }
            if (line.isNotEmpty()) { out.write(text(line)); out.write(LF) }
        }

        /**
         * A pound sign followed by two decimals. String.format uses the default locale, so the
         * decimal separator follows the device settings. Negative values would print as £-2.00, so
         * the discount line passes a positive amount and adds its own minus.
         */
        private fun fmtPrice(a: Double): String = "\u00A3%.2f".format(a)

        /**
         * Accepts the common numeric types and numeric strings; null, unparsable strings and any
         * other type become 0.0.
         */
        private fun toDbl(v: Any?): Double = when (v) {
            is Double -> v; is Int -> v.toDouble()
            is Long   -> v.toDouble(); is Float -> v.toDouble()
            is String -> v.toDoubleOrNull() ?: 0.0; else -> 0.0
        }

        /**
         * Doubles and Longs are truncated and numeric strings are parsed. Null, Floats, other
         * types and strings such as "2.0" that do not parse as an Int all become 1, so a missing
         * quantity counts as one.
         */
        private fun toInt(v: Any?): Int = when (v) {
            is Int    -> v; is Double -> v.toInt()
            is Long   -> v.toInt(); is String -> v.toIntOrNull() ?: 1; else -> 1
        }

        /**
         * Log tag shared by the catch blocks of the receipt, kitchen-ticket and report builders.
         */
        private const val TAG = "EscPos"
    }
}
