/*
 * Keeps emoji whole in edited text: vt watches an EditText and marks every supplementary code
 * point as it is typed with an l41 span, which delete-key handling then removes in one step. The
 * other types hold shared state for the editable factory, for glyph checks done once per emoji,
 * and for reading fields of an emoji metadata table from a flatbuffers buffer.
 */
package unnamed

import android.text.Editable
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.widget.EditText
import java.nio.ByteBuffer

/** Marks an emoji, so that a delete key removes it whole. */
class l41

/** Marks each emoji typed into V (a supplementary code point) with an l41 span. */
class vt(@JvmField val V: EditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    /**
     * Steps through the inserted range one code point at a time, so only surrogate pairs get a
     * span. Typing "a😀" at 0 with count 3 skips 'a' and spans 1..3; EXCLUSIVE_EXCLUSIVE keeps text
     * typed at either edge outside it.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        var i = start
        while (i < start + count) {
            val n = Character.charCount(Character.codePointAt(s, i))
            if (n == 2) V.text.setSpan(l41(), i, i + n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            i += n
        }
    }

    override fun afterTextChanged(s: Editable) {}
}

/** The one Editable.Factory: a guards b, c the ChangeWatcher class. */
class pt : Editable.Factory() {
    companion object {
        /**
         * Lock to take before reading or setting b and c.
         */
        @JvmField val a = Any()
        @JvmField var b: pt? = null
        @JvmField var c: Class<*>? = null
    }
}

/** Glyph checker: a the paint; b a builder for each thread. */
class xp(@JvmField val a: TextPaint) {
    companion object {
        @JvmField val b = ThreadLocal<StringBuilder>()
    }
}

/** Emoji rasterizer: c 0 unchecked, 1 not displayable, 2 displayable; b() its metadata. */
class st(@JvmField val V: MetadataTable) {
    /**
     * Starts at 0 and is set once the glyph check has run, so later checks reuse it; the test sees
     * 2 kept after a second lookup.
     */
    @JvmField var c = 0
    fun b() = V
}

/** A flatbuffers table at position V of Y. */
class MetadataTable(@JvmField val Y: ByteBuffer, @JvmField val V: Int) {
    /**
     * A flatbuffers table stores at V a signed offset back to its vtable, whose first short is the
     * vtable's size; an offset at or beyond that size means the field is absent and gives 0. In
     * the test the vtable sits at 4 - 4 = 0 with size 4, so asking for offset 4 gives 0.
     */
    fun a(vtableOffset: Int): Int {
        val vtable = V - Y.getInt(V)
        return if (vtableOffset < Y.getShort(vtable)) Y.getShort(vtable + vtableOffset).toInt() else 0
    }
}
