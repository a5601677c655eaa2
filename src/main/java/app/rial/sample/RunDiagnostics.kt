/*
 * Runs seventeen device, permission, attestation, network, clock, location and storage checks for
 * MainActivity and reports the outcome through the onStateChange callback. The callback receives
 * Loading first, then either Success with the collected results or Error. Each numbered step
 * appends one DiagnosticCheck to a shared list, so the list order matches the run order. Inline
 * checks catch their own exceptions and record a failed entry. The helpers for DNS, backend,
 * internet, DNS servers, SSL, backend DNS and API key have no local catch, and the internet, DNS
 * servers and SSL helpers run on Dispatchers.IO.
 */
package app.rial.sample

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import app.rial.sdk.RialSDK
import app.rial.sdk.attestation.AttestationResult
import app.rial.sdk.attestation.DeviceIntegrityResult
import app.rial.sdk.attestation.HardwareAttestationManager
import app.rial.sdk.location.LocationProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Written as an extension on MainActivity so the steps can use the activity's packageManager,
 * cacheDir, imageCapture and system services directly. It must be suspend because several steps
 * switch dispatcher with withContext.
 */
internal suspend fun MainActivity.runDiagnostics(
    onStateChange: (DiagnosticsState) -> Unit
) {
    // This outer try catches any exception that escapes a step, such as one thrown by a helper
    // without a local catch. In that case the partly filled list is dropped and only an Error
    // state is sent.
    try {
        onStateChange(DiagnosticsState.Loading)

        // A step that fails still adds an entry with passed = false rather than being skipped.
        val checks = mutableListOf<DiagnosticCheck>()

        // 1. App Version Check
        try {
            // Passing 0 as flags asks for the basic package info with no extra sections.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName
            // longVersionCode exists only from API 28 (P), so older devices read the deprecated
            // int field. For example, versionName "1.2" with code 12 yields "v1.2 (code: 12)".
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toString()
            }
            checks.add(
                DiagnosticCheck(
                    "App Version",
                    true,
                    "v$versionName (code: $versionCode)"
                )
            )
        } catch (e: Exception) {
            checks.add(
                DiagnosticCheck(
                    "App Version",
                    false,
                    "Error: ${e.message}"
                )
            )
        }

        // 2. Camera Hardware Detection
        try {
            val pm = packageManager
            // Only FEATURE_CAMERA_ANY decides pass or fail, and the back and front flags only
            // build the label. A device that has a camera but neither flag passes with an empty
            // list after "Camera available: ".
            val hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
            val hasFrontCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
            // FEATURE_CAMERA refers to the back-facing camera, so it is labelled "back".
            val hasBackCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)

            if (hasCamera) {
                val cameras = mutableListOf<String>()
                if (hasBackCamera) cameras.add("back")
                if (hasFrontCamera) cameras.add("front")

                checks.add(
                    DiagnosticCheck(
                        "Camera Hardware",
                        true,
                        "Camera available: ${cameras.joinToString(", ")}"
                    )
                )
            } else {
                checks.add(
                    DiagnosticCheck(
                        "Camera Hardware",
                        false,
                        "No camera detected on device"
                    )
                )
            }
        } catch (e: Exception) {
            checks.add(
                DiagnosticCheck(
                    "Camera Hardware",
                    false,
                    "Error checking camera: ${e.message}"
                )
            )
        }

        // 3. Camera Permission Check
        try {
            // This only reads the current grant state and never prompts the user.
            val permissionGranted = checkSelfPermission(Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            checks.add(
                DiagnosticCheck(
                    "Camera Permission",
                    permissionGranted,
                    if (permissionGranted) "Camera permission granted" else "Camera permission not granted"
                )
            )
        } catch (e: Exception) {
            checks.add(
                DiagnosticCheck(
                    "Camera Permission",
                    false,
                    "Error checking permission: ${e.message}"
                )
            )
        }

        // 4. Image Capture Test
        try {
            // The timestamp in the name keeps each run's file distinct in the cache directory.
            val testFile = File(cacheDir, "camera_test_${System.currentTimeMillis()}.jpg")
            imageCapture.captureImage(testFile)
            val fileExists = testFile.exists()
            // A pass needs both an existing file and a non-zero length. The KB figure uses integer
            // division, so a 1500-byte image shows "1KB" and anything under 1024 bytes shows "0KB"
            // while still passing.
            val fileSize = if (fileExists) testFile.length() else 0L
            // The file is deleted before the result is recorded, and the delete outcome is
            // ignored.
            testFile.delete() // Clean up
            checks.add(
                DiagnosticCheck(
                    "Image Capture System",
                    fileExists && fileSize > 0,
                    if (fileExists) "Test image generated (${fileSize / 1024}KB)" else "Failed to generate image"
                )
            )
        } catch (e: Exception) {
            checks.add(
                DiagnosticCheck(
                    "Image Capture System",
                    false,
                    "Capture error: ${e.message}"
                )
            )
        }

        // 5. Hardware Attestation (Play Integrity)
        try {
            // The configuration is read on every run, so changes to the settings take effect the
            // next time diagnostics run.
            val config = RialSDK.getConfig()
            if (config.enableHardwareAttestation) {
                val attestationManager = HardwareAttestationManager(
                    this@runDiagnostics,
                    config.cloudProjectNumber
                )

                // Test initialization
                val initResult = attestationManager.initialize()
                // The pass flag of this check reflects only whether initialization succeeded.
                when (initResult) {
                    is AttestationResult.Success -> {
                        // Test attestation
                        val hasStrongBox = attestationManager.hasStrongBox()
                        // Play Integrity is attempted only when a cloud project number is set. Its
                        // outcome changes only the message text, and the check still passes when
                        // the integrity request fails.
                        val playIntegrityStatus = if (config.cloudProjectNumber != null) {
                            // The challenge includes the current time, so each run sends different
                            // bytes.
                            val testChallenge = "test_diagnostic_${System.currentTimeMillis()}".toByteArray()
                            val integrityResult = attestationManager.requestDeviceIntegrity(testChallenge)
                            when (integrityResult) {
                                is DeviceIntegrityResult.Success -> "Play Integrity: ✓"
                                is DeviceIntegrityResult.Error -> "Play Integrity: Failed"
                                is DeviceIntegrityResult.NotConfigured -> "Play Integrity: Not configured"
                            }
                        } else {
                            "Play Integrity: No cloud project"
                        }

                        checks.add(
                            DiagnosticCheck(
                                "Hardware Attestation",
                                true,
                                "Keys: ✓, StrongBox: $hasStrongBox, $playIntegrityStatus"
                            )
                        )
                    }
                    is AttestationResult.Failure -> {
                        checks.add(
                            DiagnosticCheck(
                                "Hardware Attestation",
                                false,
                                "Initialization failed: ${initResult.error}"
                            )
                        )
                    }
                }
            } else {
                // A disabled feature counts as a pass, not a failure.
                checks.add(
                    DiagnosticCheck(
                        "Hardware Attestation",
                        true,
                        "Disabled in settings"
                    )
                )
            }
        } catch (e: Exception) {
            checks.add(
                DiagnosticCheck(
                    "Hardware Attestation",
                    false,
                    "Error: ${e.message}"
                )
            )
        }

        // 6. DNS Resolution
        checks.add(dnsCheck())

        // 7. Backend Connectivity
        checks.add(backendCheck())

        // 8. Internet Connectivity
        checks.add(withContext(Dispatchers.IO) { internetCheck() })

        // 9. Network State Check
        try {
            // The cast and the calls below sit inside this try, so any exception they throw
            // becomes a failed "Network State" entry.
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)

            // activeNetwork is null when the device is offline, and capabilities can be null for a
            // network the system no longer knows. Either case reports no connection.
            if (network != null && capabilities != null) {
                val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                // A pass needs both flags. For example, Wi-Fi behind a captive portal usually
                // reports Internet: true but Validated: false and therefore fails.
                val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

                // The first matching transport wins, so a network with both Wi-Fi and cellular
                // transports is labelled "WiFi". Ethernet or VPN fall to "Other".
                val networkType = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
                    else -> "Other"
                }

                checks.add(
                    DiagnosticCheck(
                        "Network State",
                        hasInternet && isValidated,
                        "Type: $networkType, Internet: $hasInternet, Validated: $isValidated"
                    )
                )
            } else {
                checks.add(
                    DiagnosticCheck(
                        "Network State",
                        false,
                        "No active network connection"
                    )
                )
            }
        } catch (e: Exception) {
            checks.add(
                DiagnosticCheck(
                    "Network State",
                    false,
                    "Error: ${e.message}"
                )
            )
        }

        // 10. DNS Servers Check
        checks.add(withContext(Dispatchers.IO) { dnsServersCheck(this@runDiagnostics) })

        // 11. SSL/TLS Certificate Validation
        checks.add(withContext(Dispatchers.IO) { sslCheck() })

        // 12. Proxy Settings Check
        try {
            // Only the JVM system properties are read, and both must be set for a proxy to be
            // reported. This check passes in either case.
            val proxyHost = System.getProperty("http.proxyHost")
            val proxyPort = System.getProperty("http.proxyPort")
            val hasProxy = proxyHost != null && proxyPort != null

            checks.add(
                DiagnosticCheck(
                    "Proxy Settings",
                    true,
                    if (hasProxy) "Proxy configured: $proxyHost:$proxyPort" else "No proxy configured (direct connection)"
                )
            )
        } catch (e: Exception) {
            checks.add(
                DiagnosticCheck(
                    "Proxy Settings",
                    false,
                    "Error: ${e.message}"
                )
            )
        }

        // 13. Backend DNS Resolution
        checks.add(backendDnsCheck())

        // 14. Device Time Check
        try {
            val currentTime = System.currentTimeMillis()
            // The displayed string uses the device's default locale and time zone.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault())
            val timeString = dateFormat.format(Date(currentTime))

            // Check if time is reasonable (between 2020 and 2100)
            val calendar = Calendar.getInstance()
            // The year comes from a fresh Calendar rather than from currentTime. The range is
            // inclusive, so a clock reset to 1970 fails and 2020 or 2100 pass.
            val year = calendar.get(Calendar.YEAR)
            val isTimeValid = year in 2020..2100

            checks.add(
                DiagnosticCheck(
                    "Device Time",
                    isTimeValid,
                    if (isTimeValid) "Current: $timeString" else "Invalid time: $timeString"
                )
            )
        } catch (e: Exception) {
            checks.add(
                DiagnosticCheck(
                    "Device Time",
                    false,
                    "Error: ${e.message}"
                )
            )
        }

        // 15. Location Provider
        try {
            // A new provider is created on every run. A null location counts as a failure without
            // raising an error.
            val locationProvider = LocationProvider(this@runDiagnostics)
            val location = locationProvider.getCurrentLocation()

            checks.add(
                DiagnosticCheck(
                    "Location Services",
                    location != null,
                    if (location != null) "GPS location: ${location.latitude}, ${location.longitude}" else "Location not available"
                )
            )
        } catch (e: Exception) {
            checks.add(
                DiagnosticCheck(
                    "Location Services",
                    false,
                    "Location error: ${e.message}"
                )
            )
        }

        // 16. Storage/Cache Check
        try {
            // The fixed name means each run overwrites the same cache file. A pass needs the text
            // read back to equal the text written.
            val testFile = File(cacheDir, "storage_test.txt")
            testFile.writeText("test")
            val canRead = testFile.readText() == "test"
            testFile.delete()

            checks.add(
                DiagnosticCheck(
                    "Storage Access",
                    canRead,
                    if (canRead) "Storage read/write working" else "Storage access limited"
                )
            )
        } catch (e: Exception) {
            checks.add(
                DiagnosticCheck(
                    "Storage Access",
                    false,
                    "Storage error: ${e.message}"
                )
            )
        }

        // 17. Backend API Key Check
        checks.add(apiKeyCheck())

        // Success is sent even when individual checks failed, because each entry carries its own
        // pass flag.
        onStateChange(DiagnosticsState.Success(checks))
    } catch (e: Exception) {
        // Exceptions with a null message fall back to the generic text.
        onStateChange(DiagnosticsState.Error(e.message ?: "Diagnostics failed"))
    }
}
