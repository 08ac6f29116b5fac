/*
 * Turns the running VPN service's diagnostics JSON into a per-device transport label: direct,
 * direct through a mesh relay, relayed, or unknown. Each public call parses the diagnostics once
 * into a snapshot that indexes peers by normalized MAC and by IP, then matches every device
 * against it and writes path, path detail and display text onto the device. The snapshot also
 * records whether parsing succeeded. When it did not, a device that already shows a known label
 * keeps it rather than being reset to unknown.
 */
package wang.switchy.hin2n.tool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import wang.switchy.hin2n.entity.DeviceEntity;
import wang.switchy.hin2n.service.N2NService;

public final class PeerTransportStatusHelper {
    /**
     * Display labels written to devices; DISPLAY_UNKNOWN also serves in applyStatus as the marker
     * that a device has no known transport yet.
     */
    private static final String DISPLAY_DIRECT = "直连";
    private static final String DISPLAY_DIRECT_MESH = "直连（Mesh中转）";
    private static final String DISPLAY_RELAY = "转发";
    private static final String DISPLAY_UNKNOWN = "--";

    private PeerTransportStatusHelper() {
    }

    /**
     * One snapshot is built for the whole list, so the diagnostics string is fetched and parsed
     * once rather than once per device.
     */
    public static void applyToDevices(List<DeviceEntity> devices) {
        if (devices == null || devices.isEmpty()) {
            return;
        }

        DiagnosticsSnapshot snapshot = loadStatuses();
        for (DeviceEntity device : devices) {
            applyStatus(device, snapshot);
        }
    }

    public static void applyToDevice(DeviceEntity device) {
        if (device == null) {
            return;
        }
        applyStatus(device, loadStatuses());
    }

    /**
     * Builds the lookup map from the service's current diagnostics; loaded is true only when the
     * JSON parsed and held a peers array, and stays true even if that array is empty.
     */
    private static DiagnosticsSnapshot loadStatuses() {
        Map<String, TransportStatus> statuses = new HashMap<>();
        N2NService service = N2NService.INSTANCE;
        if (service == null) {
            return new DiagnosticsSnapshot(false, statuses);
        }

        String diagnostics = service.getCurrentDiagnostics();
        if (isEmpty(diagnostics)) {
            return new DiagnosticsSnapshot(false, statuses);
        }

        try {
            JSONObject root = new JSONObject(diagnostics);
            // The expected shape is a "peers" object that itself holds a "peers" array; either
            // level missing counts as not loaded.
            JSONObject peersObject = root.optJSONObject("peers");
            if (peersObject == null) {
                return new DiagnosticsSnapshot(false, statuses);
            }

            JSONArray peers = peersObject.optJSONArray("peers");
            if (peers == null) {
                return new DiagnosticsSnapshot(false, statuses);
            }

            // Each peer is stored under both "mac:" and "ip:" keys pointing at the same status; a
            // peer with neither is dropped, and a repeated key keeps the later peer.
            for (int i = 0; i < peers.length(); i++) {
                JSONObject peer = peers.optJSONObject(i);
                if (peer == null) {
                    continue;
                }

                TransportStatus status = new TransportStatus(
                        peer.optString("path", ""),
                        peer.optString("path_detail", ""));

                String mac = normalizeMac(peer.optString("mac", ""));
                if (!isEmpty(mac)) {
                    statuses.put("mac:" + mac, status);
                }

                String ip = normalizeIp(peer.optString("ip", ""));
                if (!isEmpty(ip)) {
                    statuses.put("ip:" + ip, status);
                }
            }
        } catch (Exception ignored) {
            // Cleared so a half-filled map from a parse that failed midway is never used; the
            // result counts as not loaded.
            statuses.clear();
            return new DiagnosticsSnapshot(false, statuses);
        }

        return new DiagnosticsSnapshot(true, statuses);
    }

    /**
     * Writes the matched status onto the device, or handles the no-match case according to whether
     * the snapshot loaded.
     */
    private static void applyStatus(DeviceEntity device, DiagnosticsSnapshot snapshot) {
        if (device == null) {
            return;
        }

        TransportStatus status = findStatus(device, snapshot.statuses);
        if (status == null) {
            // With loaded diagnostics a missing peer really is unknown, so it is reset; with
            // failed diagnostics only a device that is blank or already unknown is reset, and a
            // previously known label survives the failed read.
            if (snapshot.loaded
                    || isEmpty(device.getTransportDisplay())
                    || DISPLAY_UNKNOWN.equals(device.getTransportDisplay())) {
                device.setTransportPath("");
                device.setTransportPathDetail("");
                device.setTransportDisplay(DISPLAY_UNKNOWN);
            }
            return;
        }

        device.setTransportPath(status.path);
        device.setTransportPathDetail(status.pathDetail);
        device.setTransportDisplay(formatDisplay(status.path, status.pathDetail));
    }

    /**
     * MAC wins over IP: IP is tried only when the device has no MAC or no peer matched it, e.g. a
     * device whose MAC is absent but whose networking IP matches still gets that peer's status.
     */
    private static TransportStatus findStatus(DeviceEntity device,
                                              Map<String, TransportStatus> statuses) {
        if (statuses == null || statuses.isEmpty()) {
            return null;
        }

        String mac = normalizeMac(device.getMAC());
        if (!isEmpty(mac)) {
            TransportStatus byMac = statuses.get("mac:" + mac);
            if (byMac != null) {
                return byMac;
            }
        }

        String ip = normalizeIp(device.getNetworking_ip());
        if (!isEmpty(ip)) {
            return statuses.get("ip:" + ip);
        }

        return null;
    }

    /**
     * Values are compared trimmed and lower-cased, so path " P2P" with an empty detail gives
     * DISPLAY_DIRECT, and detail "p2p_udp" also gives DISPLAY_DIRECT through the prefix test.
     */
    private static String formatDisplay(String path, String pathDetail) {
        String normalizedPath = normalizeValue(path);
        String normalizedDetail = normalizeValue(pathDetail);

        // Checked first, so detail "mesh_relay" yields the mesh label even when the path is "p2p"
        // or "relay".
        if ("mesh_relay".equals(normalizedDetail)) {
            return DISPLAY_DIRECT_MESH;
        }

        if ("p2p".equals(normalizedPath) || normalizedDetail.startsWith("p2p")) {
            return DISPLAY_DIRECT;
        }

        if ("tcp_p2p".equals(normalizedDetail) || "tcp-p2p".equals(normalizedDetail)) {
            return DISPLAY_DIRECT;
        }

        if ("relay".equals(normalizedPath)
                || "supernode".equals(normalizedDetail)
                || "https_relay".equals(normalizedDetail)
                || "https_tunnel".equals(normalizedDetail)
                || "public_relay".equals(normalizedDetail)
                || "willing_relay".equals(normalizedDetail)) {
            return DISPLAY_RELAY;
        }

        return DISPLAY_UNKNOWN;
    }

    /**
     * Strips ":", "-" and "." separators and lower-cases, so "AA:BB-cc.DD" and "aabbccdd" produce
     * the same key.
     */
    private static String normalizeMac(String value) {
        if (value == null) {
            return "";
        }
        return value.replace(":", "")
                .replace("-", "")
                .replace(".", "")
                .trim()
                .toLowerCase();
    }

    private static String normalizeIp(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }

    private static String normalizeValue(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static final class TransportStatus {
        final String path;
        final String pathDetail;

        TransportStatus(String path, String pathDetail) {
            this.path = path;
            this.pathDetail = pathDetail;
        }
    }

    /**
     * loaded separates "diagnostics read, peer absent" from "diagnostics unavailable or
     * unparseable", which applyStatus treats differently.
     */
    private static final class DiagnosticsSnapshot {
        final boolean loaded;
        final Map<String, TransportStatus> statuses;

        DiagnosticsSnapshot(boolean loaded, Map<String, TransportStatus> statuses) {
            this.loaded = loaded;
            this.statuses = statuses;
        }
    }
}
