/*
 * Decodes one cart line item from a three-element list of description, quantity and amount.
 */
package mek.stripeterminal.api

data class CartLineItemApi(val description: String, val quantity: Long, val amount: Long) {

    companion object {

        fun deserialize(serialized: List<Any?>): CartLineItemApi {
            val _description = serialized[0] as String
            // Going through Number accepts Int or Long values alike.
            val _quantity = (serialized[1] as Number).toLong()
            val _amount = (serialized[2] as Number).toLong()

            return CartLineItemApi(_description, _quantity, _amount)
        }
    }
}
