package com.example.omcaremanagement

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * zxing-android-embedded's capture screen, declared in the manifest with a portrait orientation so the
 * sticker scan keeps the phone upright.
 */
class PortraitQrCaptureActivity : CaptureActivity()
