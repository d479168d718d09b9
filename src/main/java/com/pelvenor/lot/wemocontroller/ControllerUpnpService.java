package com.pelvenor.lot.wemocontroller;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.binding.xml.DescriptorBindingException;
import org.fourthline.cling.binding.xml.DeviceDescriptorBinder;
import org.fourthline.cling.binding.xml.RecoveringUDA10DeviceDescriptorBinderImpl;
import org.fourthline.cling.binding.xml.ServiceDescriptorBinder;
import org.fourthline.cling.transport.spi.GENAEventProcessor;
import org.fourthline.cling.transport.spi.SOAPActionProcessor;

/**
 * Android UPnP service that swaps in a configuration built by createConfiguration; the rest of the
 * service keeps the superclass behaviour.
 */
public class ControllerUpnpService extends AndroidUpnpServiceImpl {

    @Override
    protected UpnpServiceConfiguration createConfiguration() {
        // Every override below except the device descriptor binder returns the superclass default,
        // so only device descriptor parsing differs from AndroidUpnpServiceConfiguration.
        return new AndroidUpnpServiceConfiguration() {

            @Override
            protected ServiceDescriptorBinder createServiceDescriptorBinderUDA10() {
                return super.createServiceDescriptorBinderUDA10();
            }

            @Override
            protected SOAPActionProcessor createSOAPActionProcessor() {
                return super.createSOAPActionProcessor();
            }

            @Override
            protected GENAEventProcessor createGENAEventProcessor() {
                return super.createGENAEventProcessor();
            }

            @Override
            public int getRegistryMaintenanceIntervalMillis() {
                return super.getRegistryMaintenanceIntervalMillis();
            }

            @Override
            protected DeviceDescriptorBinder createDeviceDescriptorBinderUDA10() {
                // Cling's recovering binder retries descriptors that fail strict UDA 1.0 parsing,
                // including by adding missing namespaces, instead of failing outright.
                return new RecoveringUDA10DeviceDescriptorBinderImpl() {
                    @Override
                    protected String fixMissingNamespaces(String descriptorXml, DescriptorBindingException ex) {
                        return super.fixMissingNamespaces(descriptorXml, ex);
                    }
                };
            }

        };
    }

}
