/*
 * Rebuilds a cart from a positional list sent over the channel, decoding each line item in turn.
 */
package mek.stripeterminal.api

data class CartApi(val currency: String, val tax: Long, val total: Long, val lineItems: List<CartLineItemApi>) {

    companion object {

        fun deserialize(serialized: List<Any?>): CartApi {
            val _currency = serialized[0] as String
            // Numbers may arrive as any Number type, so toLong normalises them; a wrong type or
            // short list throws.
            val _tax = (serialized[1] as Number).toLong()
            val _total = (serialized[2] as Number).toLong()
            val _lineItems = (serialized[3] as List<*>).map { CartLineItemApi.deserialize(it as List<Any?>) }

            return CartApi(_currency, _tax, _total, _lineItems)
        }
    }
}
