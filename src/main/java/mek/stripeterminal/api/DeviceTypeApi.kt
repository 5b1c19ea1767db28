/*
 * Enumerates the reader device models this API can name.
 */
package mek.stripeterminal.api

enum class DeviceTypeApi {
    CHIPPER1_X,
    CHIPPER2_X,
    STRIPE_M2,
    COTS_DEVICE,
    VERIFONE_P400,
    WISE_CUBE,
    WISE_PAD3,
    WISE_PAD3S,
    WISE_POS_E,
    WISE_POS_E_DEVKIT,
    ETNA,
    STRIPE_S700,
    STRIPE_S700_DEVKIT,
    APPLE_BUILT_IN
}
