package com.stripe.jvmcore.device

import com.stripe.proto.model.common.HardwareModel

/** What is known about the device the SDK runs on. */
class DeviceInfoRepository(
    val hardwareModel: HardwareModel
)
