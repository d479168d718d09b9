/*
 * Builds the Android UPnP service around a customised configuration object. The service-binder,
 * SOAP, GENA and registry-interval overrides each return what the base configuration gives, so
 * those parts behave as the defaults do. The device-descriptor binder is the one part that
 * changes: it is replaced with the library's recovering UDA 1.0 binder.
 */
package com.pelvenor.lot.wemocontroller;

import org.jupnp.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.binding.xml.DescriptorBindingException;
import org.jupnp.binding.xml.DeviceDescriptorBinder;
import org.jupnp.binding.xml.RecoveringUDA10DeviceDescriptorBinderImpl;
import org.jupnp.binding.xml.ServiceDescriptorBinder;
import org.jupnp.transport.spi.GENAEventProcessor;
import org.jupnp.transport.spi.SOAPActionProcessor;

public class ControllerUpnpService extends AndroidUpnpServiceImpl {

    @Override
    protected UpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration() {

            // Each override in this block delegates to super unchanged, so its result is exactly
            // the base configuration's.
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
                // A recovering binder is used in place of the plain UDA 1.0 device descriptor
                // binder; its namespace-repair hook below also just delegates to the library
                // implementation.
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
