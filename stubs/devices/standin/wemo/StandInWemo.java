/*
 * Stand-in for a Wemo device (hardware): a jUPnP LocalDevice of a Belkin device type with a
 * placeholder icon and the services the app calls, basicevent1, metainfo1 and WiFiSetup1. Its
 * state changes and is evented, a rename changes the name it serves, and the home network
 * password it gets is checked by reversing the app's Crypto scheme with its own MAC and serial.
 */
package standin.wemo;

import com.pelvenor.lot.wemocontroller.setuphelper.Crypto;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.UDAVersion;
import org.jupnp.model.profile.DeviceDetailsProvider;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.UDN;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Serves a fake Wemo as a jUPnP LocalDevice with basicevent1, metainfo1 and WiFiSetup1 services.
 * Each service is bound to one shared instance, so tests can change state and read results
 * directly. Setting the binary state or brightness fires events, while a rename only changes the
 * name in later descriptions. ConnectHomeNetwork decrypts the password with the device's MAC and
 * serial and compares it to the stored access-point password, recording "1" for a match and "2"
 * otherwise.
 */
public class StandInWemo {

    public final String type;
    public final UDN udn;
    public final String mac;
    public final String serial;
    public final String homeSsid;
    public final BasicEvent basicEvent = new BasicEvent();
    public final WiFiSetup wifiSetup = new WiFiSetup();
    /** Access points near the device, SSID to {channel, signal, auth/encrypt, password}. */
    public final Map<String, String[]> accessPoints = new LinkedHashMap<>();
    private volatile String name;

    public StandInWemo(String type, String name, String mac, String serial, String homeSsid) {
        this.type = type;
        this.name = name;
        this.mac = mac;
        this.serial = serial;
        this.homeSsid = homeSsid;
        this.udn = new UDN("Socket-1_0-" + serial);
    }

    public String getName() {
        return name;
    }

    public void addAccessPoint(String ssid, int channel, int signal, String authEncrypt, String password) {
        accessPoints.put(ssid, new String[]{String.valueOf(channel), String.valueOf(signal), authEncrypt, password});
    }

    public LocalDevice toLocalDevice() throws Exception {
        Icon icon = new Icon("image/png", 48, 48, 24, "icon.png", placeholderPng());
        return new LocalDevice(new DeviceIdentity(udn), new UDAVersion(), new DeviceType("Belkin", type, 1),
                (DeviceDetailsProvider) info -> new DeviceDetails(name, new ManufacturerDetails("Belkin International Inc."),
                        new ModelDetails("Stand-in " + type, "Stand-in Wemo " + type, "1.0"), serial, null),
                new Icon[]{icon},
                new LocalService[]{bind(BasicEvent.class, basicEvent), bind(MetaInfo.class, new MetaInfo()),
                        bind(WiFiSetup.class, wifiSetup)}, null);
    }

    private static <T> LocalService<T> bind(Class<T> serviceClass, T implementation) {
        LocalService<T> service = new AnnotationLocalServiceBinder().read(serviceClass);
        service.setManager(new DefaultServiceManager<T>(service, serviceClass) {
            @Override
            protected T createServiceInstance() {
                return implementation;
            }
        });
        return service;
    }

    /** One solid square, its colour telling the device types apart. */
    private byte[] placeholderPng() throws Exception {
        Color color = type.equals("dimmer") ? Color.ORANGE : type.equals("sensor") ? Color.BLUE : Color.GREEN;
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    @UpnpService(serviceId = @UpnpServiceId(namespace = "Belkin", value = "basicevent1"),
            serviceType = @UpnpServiceType(namespace = "Belkin", value = "basicevent", version = 1))
    public class BasicEvent {
        private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

        @UpnpStateVariable(defaultValue = "0")
        private String binaryState = "0";

        @UpnpStateVariable(defaultValue = "0")
        private String brightness = "0";

        @UpnpStateVariable(sendEvents = false)
        private String friendlyName;

        public PropertyChangeSupport getPropertyChangeSupport() {
            return propertyChangeSupport;
        }

        public String getBinaryState() {
            return binaryState;
        }

        public String getBrightness() {
            return brightness;
        }

        @UpnpAction(name = "GetBinaryState", out = {
                @UpnpOutputArgument(name = "BinaryState", getterName = "getBinaryState"),
                @UpnpOutputArgument(name = "brightness", stateVariable = "Brightness", getterName = "getBrightness")})
        public void getBinaryStateAction() {
        }

        @UpnpAction(name = "SetBinaryState", out = {
                @UpnpOutputArgument(name = "BinaryState", getterName = "getBinaryState"),
                @UpnpOutputArgument(name = "brightness", stateVariable = "Brightness", getterName = "getBrightness")})
        public void setBinaryStateAction(@UpnpInputArgument(name = "BinaryState") String state,
                                         @UpnpInputArgument(name = "brightness", stateVariable = "Brightness") String level) {
            if (level != null && !level.isEmpty()) {
                setBrightness(Integer.parseInt(level));
            }
            setBinaryState(state.equals("1"));
        }

        @UpnpAction(name = "ChangeFriendlyName")
        public void changeFriendlyName(@UpnpInputArgument(name = "FriendlyName") String newName) {
            name = newName;
        }

        /** A change at the device, such as its button or its motion sensor: evented. */
        public void setBinaryState(boolean on) {
            String old = binaryState;
            binaryState = on ? "1" : "0";
            propertyChangeSupport.firePropertyChange("BinaryState", old, binaryState);
        }

        public void setBrightness(int level) {
            String old = brightness;
            brightness = String.valueOf(level);
            propertyChangeSupport.firePropertyChange("Brightness", old, brightness);
        }
    }

    @UpnpService(serviceId = @UpnpServiceId(namespace = "Belkin", value = "metainfo1"),
            serviceType = @UpnpServiceType(namespace = "Belkin", value = "metainfo", version = 1))
    public class MetaInfo {
        @UpnpStateVariable(sendEvents = false)
        private String metaInfo;

        @UpnpAction(name = "GetMetaInfo", out = @UpnpOutputArgument(name = "MetaInfo"))
        public String getMetaInfo() {
            return mac + "|" + serial + "|" + "F7C027" + "|" + "WeMo_WW_2.00" + "|" + homeSsid + "|" + type;
        }
    }

    @UpnpService(serviceId = @UpnpServiceId(namespace = "Belkin", value = "WiFiSetup1"),
            serviceType = @UpnpServiceType(namespace = "Belkin", value = "WiFiSetup", version = 1))
    public class WiFiSetup {
        @UpnpStateVariable(sendEvents = false)
        private String networkList;
        @UpnpStateVariable(sendEvents = false)
        private String networkStatus;
        @UpnpStateVariable(name = "ssid", sendEvents = false)
        private String ssid;
        @UpnpStateVariable(name = "auth", sendEvents = false)
        private String auth;
        @UpnpStateVariable(name = "password", sendEvents = false)
        private String password;
        @UpnpStateVariable(name = "encrypt", sendEvents = false)
        private String encrypt;
        @UpnpStateVariable(name = "channel", sendEvents = false)
        private String channel;
        @UpnpStateVariable(sendEvents = false)
        private String status;

        /** "0" until ConnectHomeNetwork, then "1" when the password was the access point's, else "2". */
        public volatile String joined = "0";
        public volatile boolean closed;

        @UpnpAction(name = "GetNetworkList", out = @UpnpOutputArgument(name = "NetworkList"))
        public String getNetworkList() {
            StringBuilder list = new StringBuilder("Page:1/1/" + accessPoints.size() + "$\n");
            int n = 0;
            for (Map.Entry<String, String[]> ap : accessPoints.entrySet()) {
                String[] info = ap.getValue();
                list.append(n++).append('|').append(ap.getKey()).append('|').append(info[0]).append('|')
                        .append(info[1]).append('|').append(info[2]).append('\n');
            }
            return list.toString();
        }

        @UpnpAction(name = "ConnectHomeNetwork", out = @UpnpOutputArgument(name = "PairingStatus", stateVariable = "Status"))
        public String connectHomeNetwork(@UpnpInputArgument(name = "ssid") String ssid,
                                         @UpnpInputArgument(name = "auth") String auth,
                                         @UpnpInputArgument(name = "password") String password,
                                         @UpnpInputArgument(name = "encrypt") String encrypt,
                                         @UpnpInputArgument(name = "channel") String channel) {
            String[] ap = accessPoints.get(ssid);
            joined = ap != null && ap[3].equals(decrypt(password)) ? "1" : "2";
            return "Connecting";
        }

        @UpnpAction(name = "GetNetworkStatus", out = @UpnpOutputArgument(name = "NetworkStatus"))
        public String getNetworkStatus() {
            return joined;
        }

        @UpnpAction(name = "CloseSetup", out = @UpnpOutputArgument(name = "status", stateVariable = "Status"))
        public String closeSetup() {
            closed = true;
            return "success";
        }

        /** Crypto's output is base64, the hex length of that, then the password's length in two hex digits. */
        private String decrypt(String encoded) {
            for (int digits = 1; digits <= 3; digits++) {
                int length = encoded.length() - 2 - digits;
                if (length > 0 && Integer.toHexString(length).equals(encoded.substring(length, length + digits))) {
                    return new Crypto().decrypt(encoded.substring(0, length), mac, serial);
                }
            }
            return null;
        }
    }
}
