package com.raldanex.pel.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;



import com.raldanex.pel.devices.Communicator;
import com.raldanex.pel.devices.CommunicatorFactory;
import com.raldanex.pel.devices.ConnectedDeviceRepositoryFactory;
import com.raldanex.pel.devices.Device;
import com.raldanex.pel.devices.DistributionSystem;
import com.raldanex.pel.devices.FrameValues;
import com.raldanex.pel.devices.Phasor;
import com.raldanex.pel.devices.RealtimeListener;
import com.raldanex.pel.peljni.PELConfigInstrument;
import com.raldanex.pel.spi.Factory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NativeWifiCommunicatorTest {

    @Test
    public void connectsByWifiReadsTheConfigurationAndGetsRealTimeValues() throws Exception {
        Communicator<WifiAddress> communicator = Factory.getFactory(CommunicatorFactory.class)
                .createFor(WifiAddress.class, RuntimeEnvironment.getApplication());
        Device<WifiAddress> device = communicator.connectTo(
                new WifiAddress(InetAddress.getByName("127.0.0.20"), 3041, WifiAddress.Protocol.UDP));
        Factory.getFactory(ConnectedDeviceRepositoryFactory.class).create().setConnectedDevice(device);
        assertTrue(device.getName().startsWith("PEL"));

        PELConfigInstrument config = communicator.configure().readConfiguration();
        assertEquals(device.getName(), config.PELName);
        assertEquals(communicator.getInstrumentModel(), config.PELModel);

        // Holds up to 10 frames; offer drops frames when the queue is full instead of blocking the
        // listener.
        BlockingQueue<FrameValues> frames = new ArrayBlockingQueue<>(10);
        Future<?> watch = communicator.watch(new RealtimeListener() {
            @Override
            public void onFrameUpdate(FrameValues frameValues) {
                frames.offer(frameValues);
            }

            @Override
            public void onPhasorUpdate(Set<Phasor> phasors) {
            }
        });
        // Waits up to 10 seconds; with no frame this is null and the checks below fail.
        FrameValues frame = frames.poll(10, TimeUnit.SECONDS);
        // cancel(true) interrupts the watch once one frame has arrived.
        watch.cancel(true);
        // DistributionSystem.from turns the configuration's raw DistSystem value into the type the
        // frame reports.
        assertEquals(DistributionSystem.from(config.DistSystem), frame.getSystem());
        assertFalse(frame.getFrames().get(0).getRows().get(0).getFormattedValue().isEmpty());

        communicator.disconnect();
    }
}
