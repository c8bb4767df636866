/*
 * Talks to a neural-network chip attached over USB host mode through Android's USB API,
 * implementing NeuroMemService on top of 16-bit register reads and writes. getDevices must run
 * first: it fills mDeviceList with matching devices and asks for permission, and every other
 * operation looks the device up there and throws if it is missing or not yet permitted. Each
 * public operation then gets or opens a cached UsbDeviceConnection, claims interface 0, and uses
 * endpoint 0 for output and endpoint 1 for input. Each transfer is one 512-byte bulk packet.
 * Operations end by writing the power-save register. Neuron reads and writes save NSR, walk the
 * neuron chain from a reset, and restore NSR afterwards.
 */
package kr.co.cymera.ai.nm.engine;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NeuroMemOTGService implements NeuroMemService {

	private Context mContext;
	
	private UsbManager mManager;
	
    /**
     * Used both for the PendingIntent sent by requestPermission and for the receiver's
     * IntentFilter, so the two must stay identical for the receiver to see the reply.
     */
    private static final String ACTION_USB_PERMISSION = "com.mobilemerit.usbhost.USB_PERMISSION";
    private BroadcastReceiver mUsbPermissionReceiver;
    /**
     * Maps each listed NeuroMemDevice to its Android UsbDevice; lookups depend on NeuroMemDevice's
     * equals and hashCode, and the map is rebuilt on every getDevices call.
     */
    private final Map<NeuroMemDevice, UsbDevice> mDeviceList = new HashMap<NeuroMemDevice, UsbDevice>();
    /**
     * Caches one open connection per UsbDevice so repeated operations skip openDevice; getDevices
     * closes and empties it.
     */
    private final Map<UsbDevice, UsbDeviceConnection> mDeviceConnectionList = new HashMap<UsbDevice, UsbDeviceConnection>();
    
    
	public NeuroMemOTGService(Context context) {
		this.mContext = context;
	    this.mManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
	    
	    // create mUsbPermissionReceiver
	    this.mUsbPermissionReceiver = new UsbPermissionBroadcastReceiver();
	}

	/**
	 * On any exception the error is logged and the devices collected so far are still returned, so
	 * a failure part way through gives a partial list rather than an error.
	 */
	@Override
	public List<NeuroMemDevice> getDevices() {
		try {
			// Clearing first makes the list reflect only the devices attached now, and the cached
			// connections are closed and dropped with it.
			mDeviceList.clear();
			for (UsbDeviceConnection connection : mDeviceConnectionList.values()) {
				if (connection != null) {
					connection.close();
				}
			}
			mDeviceConnectionList.clear();
		
			HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
			showMessage("device size: " + deviceList.size());
		
		    for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {	
		    	UsbDevice device = entry.getValue();			
		    	// Only devices with this vendor ID and one of these two product IDs are listed;
		    	// everything else on the bus is ignored.
		    	if (device.getVendorId() == 0x04B4 && (device.getProductId() == 0x1003 || device.getProductId() == 0xF1)) {
           	        // requestPermission is asynchronous, so the device is added to the list before
           	        // the user answers; getDevice checks hasPermission later and throws until
           	        // permission is granted.
           	        PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                    // The same receiver object is registered once for each matching device;
                    // onReceive unregisters it when a permission reply arrives.
                    mContext.registerReceiver(mUsbPermissionReceiver, filter);
                    mManager.requestPermission(device, permissionIntent);
			    
                    NeuroMemDevice neuroMemDevice = new NeuroMemDevice(device.getDeviceName(), NeuroMemDevice.Type.OTG, device.getVendorId(), device.getProductId());
		    	
                    mDeviceList.put(neuroMemDevice, device);
                    showMessage("detected: " + neuroMemDevice.toString());
		    	}	    	
		    }
		} catch (Exception e) {
			showMessage(e);
		}
		
		// Returns a new list built from the map's keys, in HashMap order, which is unspecified.
		return new ArrayList<NeuroMemDevice>(mDeviceList.keySet());
	}
	
	/**
	 * Resolves a listed device and enforces both preconditions of every device operation: it must
	 * be in mDeviceList (getDevices was called and found it) and the user must have granted
	 * permission. Either failure throws IllegalStateException.
	 */
	private UsbDevice getDevice(NeuroMemDevice device) {
		UsbDevice usbDevice = mDeviceList.get(device);
		if (usbDevice == null) {
			throw new IllegalStateException("Device Not Found");
		} else if (!mManager.hasPermission(usbDevice)) {
			throw new IllegalStateException("There is no permission to access device");
		}
		
		return usbDevice;
	}
	
	/**
	 * If openDevice returns null, that null is stored, but the next lookup sees null again and
	 * retries the open.
	 */
	private UsbDeviceConnection getDeviceConnection(UsbDevice device) {
		UsbDeviceConnection connection = mDeviceConnectionList.get(device);
		if (connection == null) {
			connection = mManager.openDevice(device);
		    mDeviceConnectionList.put(device, connection);
		}

		return connection;
	}
	
	/**
	 * Returns false for an unlisted device or one without permission. A failed transfer inside
	 * read throws instead of returning false.
	 */
	@Override
	public boolean connect(NeuroMemDevice device) {	
		if (mDeviceList.containsKey(device)) {
			UsbDevice usbDevice = mDeviceList.get(device);
			if (mManager.hasPermission(usbDevice)) {
				// The public read already ends with a power-save write, and powerSave writes it
				// again. Only a MINIF value of exactly 2 counts as connected.
				if (read(device, NeuroMemRegister.NM_MINIF) == 2) {
					powerSave(device);
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	public void forget(NeuroMemDevice device) {
		UsbDevice usbDevice = getDevice(device);
		UsbDeviceConnection connection = getDeviceConnection(usbDevice);
	    UsbInterface usbInterface = usbDevice.getInterface(0);
	    // The true flag makes Android detach any kernel driver bound to the interface so this
	    // connection can claim it.
	    connection.claimInterface(usbInterface, true);
	    UsbEndpoint outEndpoint = usbInterface.getEndpoint(0);

    	// Writes NM_FORGET with value 0, then the usual power-save write.
    	write(connection, outEndpoint, NeuroMemRegister.NM_FORGET.getValue(), 0);
    	powerSave(connection, outEndpoint);
	}

	@Override
	public void reset(NeuroMemDevice device) {
		UsbDevice usbDevice = getDevice(device);
		UsbDeviceConnection connection = getDeviceConnection(usbDevice);
	    UsbInterface usbInterface = usbDevice.getInterface(0);
	    connection.claimInterface(usbInterface, true);
	    UsbEndpoint outEndpoint = usbInterface.getEndpoint(0);

	    // Uses the module-address form of write, so the value 0 goes to register 0x02 of the FPGA
	    // module instead of an NM500 register.
	    write(connection, outEndpoint, NeuroMemDeviceModule.FPGA.getValue(), 0x02, 0x00);
	    powerSave(connection, outEndpoint);
	}

	@Override
	public int getVersion(NeuroMemDevice device) {
		UsbDevice usbDevice = getDevice(device);
		UsbDeviceConnection connection = getDeviceConnection(usbDevice);
	    UsbInterface usbInterface = usbDevice.getInterface(0);
	    connection.claimInterface(usbInterface, true);
	    UsbEndpoint outEndpoint = usbInterface.getEndpoint(0);
	    UsbEndpoint inEndpoint = usbInterface.getEndpoint(1);
	    
	    int version = getVersion(connection, outEndpoint);
	    powerSave(connection, outEndpoint);
	    return version;
	}
	
	private int getVersion(UsbDeviceConnection connection, UsbEndpoint outEndpoint) {
		return 1;
	}

	/**
	 * Counting neurons through getTotalNeuronCount writes NM_FORGET, so calling this erases
	 * whatever the chip has learned.
	 */
	@Override
	public NeuroMemNetworkInfo getNetworkInfo(NeuroMemDevice device) {
		UsbDevice usbDevice = getDevice(device);
		UsbDeviceConnection connection = getDeviceConnection(usbDevice);
	    UsbInterface usbInterface = usbDevice.getInterface(0);
	    connection.claimInterface(usbInterface, true);
	    UsbEndpoint outEndpoint = usbInterface.getEndpoint(0);
	    UsbEndpoint inEndpoint = usbInterface.getEndpoint(1);
	    NeuroMemNetworkInfo networkInfo = new NeuroMemNetworkInfo();
	    
	    networkInfo.setNeuronMemorySize(NEURON_MEMORY);
	    networkInfo.setNeuronSize(getTotalNeuronCount(connection, outEndpoint, inEndpoint));
	    networkInfo.setVersion(getVersion(connection, outEndpoint));
	    powerSave(connection, outEndpoint);
	    return networkInfo;
	}
	
	/**
	 * Counts neurons by filling the chain with test categories and walking it. NSR is saved before
	 * the walk and restored afterwards, and the network is forgotten both before and after.
	 */
	private int getTotalNeuronCount(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint) {
        int count = 0;
        int nsr = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_NSR.getValue());

		// Starts from an empty network so the walk reads only the test categories written next.
		write(connection, outEndpoint, NeuroMemRegister.NM_FORGET.getValue(), 0);
		write(connection, outEndpoint, NeuroMemRegister.NM_NSR.getValue(), 0x10);
		write(connection, outEndpoint, NeuroMemRegister.NM_TESTCAT.getValue(), 1);
		write(connection, outEndpoint, NeuroMemRegister.NM_RESETCHAIN.getValue(), 0);
        // Each CAT read moves the chain one neuron on; 0xFFFF marks its end. For example, three
        // reads that return a category followed by a 0xFFFF give a count of 3.
        while (read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_CAT.getValue()) != 0xFFFF) {
        	count++;
        }
        // Puts back the NSR read at the start, then forgets again so the test categories do not
        // stay in the network.
        write(connection, outEndpoint, NeuroMemRegister.NM_NSR.getValue(), nsr);
        write(connection, outEndpoint, NeuroMemRegister.NM_FORGET.getValue(), 0);
        
        return count;
	}

	@Override
	public int getNeuronCount(NeuroMemDevice device) {
		UsbDevice usbDevice = getDevice(device);
		UsbDeviceConnection connection = getDeviceConnection(usbDevice);
	    UsbInterface usbInterface = usbDevice.getInterface(0);
	    connection.claimInterface(usbInterface, true);
	    UsbEndpoint outEndpoint = usbInterface.getEndpoint(0);
	    UsbEndpoint inEndpoint = usbInterface.getEndpoint(1);
	    
	    // Reads NCOUNT directly, without walking the chain.
	    int total = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_NCOUNT.getValue());
	    powerSave(connection, outEndpoint);
	    return total;
	}

	@Override
	public NeuroMemNetworkStatus getNetworkStatus(NeuroMemDevice device) {
		UsbDevice usbDevice = getDevice(device);
		UsbDeviceConnection connection = getDeviceConnection(usbDevice);
	    UsbInterface usbInterface = usbDevice.getInterface(0);
	    connection.claimInterface(usbInterface, true);
	    UsbEndpoint outEndpoint = usbInterface.getEndpoint(0);
	    UsbEndpoint inEndpoint = usbInterface.getEndpoint(1);
	    
	    NeuroMemNetworkStatus networkStatus = new NeuroMemNetworkStatus();

	    // The network type comes from NSR bit 5, and context and norm come from GCR. For example,
	    // GCR 0x85 gives context 5 with the Lsup norm.
	    NeuroMemNetworkType networkType = getNetworkType(connection, outEndpoint, inEndpoint);
	    int gcr = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_GCR.getValue());
	    int context = gcr & 0x7F;
	    int normBit = (gcr >> 7) & 0x01;
	    NeuroMemNormType normType = normBit == 1 ? NeuroMemNormType.Lsup : NeuroMemNormType.L1;
	    int total = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_NCOUNT.getValue());

	    networkStatus.setContext(context);
	    networkStatus.setNetworkUsed(total);
	    networkStatus.setNeuroMemNetworkType(networkType);
	    networkStatus.setNormType(normType);
	    powerSave(connection, outEndpoint);
	    return networkStatus;
	}

	@Override
	public void setNetworkType(NeuroMemDevice device, NeuroMemNetworkType networkType) {
		UsbDevice usbDevice = getDevice(device);
		UsbDeviceConnection connection = getDeviceConnection(usbDevice);
	    UsbInterface usbInterface = usbDevice.getInterface(0);
	    connection.claimInterface(usbInterface, true);
	    UsbEndpoint outEndpoint = usbInterface.getEndpoint(0);
	    UsbEndpoint inEndpoint = usbInterface.getEndpoint(1);
	    
	    // Changes only NSR bit 5 and keeps the other bits. For example, NSR 0x30 becomes 0x10 for
	    // RBF, and 0x10 becomes 0x30 for any other type.
	    int nsr = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_NSR.getValue());
	    if (networkType == NeuroMemNetworkType.RBF) {
	    	write(connection, outEndpoint, NeuroMemRegister.NM_NSR.getValue(), nsr & 0xDF);
	    } else {
	    	write(connection, outEndpoint, NeuroMemRegister.NM_NSR.getValue(), nsr | 0x20);
	    }
	    
	    powerSave(connection, outEndpoint);
	}

	@Override
	public NeuroMemNetworkType getNetworkType(NeuroMemDevice device) {
		UsbDevice usbDevice = getDevice(device);
		UsbDeviceConnection connection = getDeviceConnection(usbDevice);
	    UsbInterface usbInterface = usbDevice.getInterface(0);
	    connection.claimInterface(usbInterface, true);
	    UsbEndpoint outEndpoint = usbInterface.getEndpoint(0);
	    UsbEndpoint inEndpoint = usbInterface.getEndpoint(1);
	    
	    NeuroMemNetworkType networkType = getNetworkType(connection, outEndpoint, inEndpoint);
	    powerSave(connection, outEndpoint);
		return networkType;
	}
	
	/**
	 * Bit 5 of NSR clear means RBF; set means KNN. Any type other than RBF is written as KNN by
	 * setNetworkType.
	 */
	private NeuroMemNetworkType getNetworkType(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint) {
		int nsr = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_NSR.getValue());
		if (((nsr >> 5) & 0x01) == 0) {
			return NeuroMemNetworkType.RBF;
		}
		
		return NeuroMemNetworkType.KNN;
	}

	@Override
	public void setContext(NeuroMemDevice device, NeuroMemContext context) {
		UsbDevice usbDevice = getDevice(device);
		UsbDeviceConnection connection = getDeviceConnection(usbDevice);
	    UsbInterface usbInterface = usbDevice.getInterface(0);
	    connection.claimInterface(usbInterface, true);
	    UsbEndpoint outEndpoint = usbInterface.getEndpoint(0);
	    
	    int c = context.getContext();
	    // Bit 7 carries the norm. For example, context 5 with Lsup gives 0x85, and 0x85 with L1
	    // gives 0x05; in the Lsup branch a context above 0x7F is not masked.
	    int gcr = (context.getNormType() == NeuroMemNormType.Lsup) ? c | 0x80 : c & 0x7F;
	    
	    write(connection, outEndpoint, NeuroMemRegister.NM_GCR.getValue(), gcr);
	    // The context number and norm go to GCR, and the influence-field bounds go to their own
	    // registers, each as a separate 16-bit write.
	    write(connection, outEndpoint, NeuroMemRegister.NM_MINIF.getValue(), context.getMinif());
	    write(connection, outEndpoint, NeuroMemRegister.NM_MAXIF.getValue(), context.getMaxif());
	    powerSave(connection, outEndpoint);
	}

	@Override
	public NeuroMemContext getContext(NeuroMemDevice device) {
		UsbDevice usbDevice = getDevice(device);
		UsbDeviceConnection connection = getDeviceConnection(usbDevice);
	    UsbInterface usbInterface = usbDevice.getInterface(0);
	    connection.claimInterface(usbInterface, true);
	    UsbEndpoint outEndpoint = usbInterface.getEndpoint(0);
	    UsbEndpoint inEndpoint = usbInterface.getEndpoint(1);
	    NeuroMemContext context = new NeuroMemContext();
	    
	    // MAXIF is read before MINIF. Each value is an independent register read, so the order has
	    // no effect on the result.
	    int gcr = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_GCR.getValue());
	    int c = gcr & 0x7F;
	    int normBit = (gcr >> 7) & 0x01;
	    NeuroMemNormType normType = normBit == 1 ? NeuroMemNormType.Lsup : NeuroMemNormType.L1;
	    int max = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_MAXIF.getValue());
	    int min = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_MINIF.getValue());

	    context.setContext(c);
	    context.setNormType(normType);
	    context.setMinif(min);
	    context.setMaxif(max);
	    powerSave(connection, outEndpoint);
		return context;
	}

	/**
	 * Learns without collecting the affected neurons.
	 */
	@Override
	public LearningResult learn(NeuroMemDevice device, byte[] pattern, int category) {
		return learn(device, pattern, category, false);
	}

	@Override
	public LearningResult learn(NeuroMemDevice device, byte[] pattern, int category, boolean notifyAffectedNeurons) {
		UsbDevice usbDevice = getDevice(device);
		UsbDeviceConnection connection = getDeviceConnection(usbDevice);
	    UsbInterface usbInterface = usbDevice.getInterface(0);
	    connection.claimInterface(usbInterface, true);
	    UsbEndpoint outEndpoint = usbInterface.getEndpoint(0);
	    UsbEndpoint inEndpoint = usbInterface.getEndpoint(1);
	    
	    List<Integer> mappedNIDs = null;
	    if (notifyAffectedNeurons) {
	    	// Must run before the learning broadcast: it broadcasts the same pattern once more to
	    	// record which existing neurons respond, and these are the neurons learning may
	    	// change.
	    	mappedNIDs = getMappedNIDs(connection, outEndpoint, inEndpoint, pattern);
	    }
	    
	    LearningResult learningResult = new LearningResult();

	    // The neuron count read before and after the pattern and category are written shows
	    // whether learning committed a new neuron. For example, 10 before and 11 after means
	    // success.
	    int ncount = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_NCOUNT.getValue());
	    broadcast(connection, outEndpoint, pattern);
	    write(connection, outEndpoint, NeuroMemRegister.NM_CAT.getValue(), category);
	    int afterncount = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_NCOUNT.getValue());

	    if (ncount < afterncount) {
	    	learningResult.setStatus(LearningResult.Status.NM_LEARN_SUCCESS);
			if (notifyAffectedNeurons) {
				// The new neuron's id is taken to be the new count, matching the 1-based positions
				// used by getNeuronsByIds.
				mappedNIDs.add(afterncount);
			}
	    } else {
	    	learningResult.setStatus(LearningResult.Status.NM_LEARN_ALEADY_KNOWN);
	    }
	    
	    // If no neurons were recorded, affected neurons are left unset rather than set to an empty
	    // list.
	    if (notifyAffectedNeurons && mappedNIDs.size() > 0) {
	    	learningResult.setAffectedNeurons(getNeuronsByIds(connection, outEndpoint, inEndpoint, mappedNIDs));
	    }	    
	    
	    powerSave(connection, outEndpoint);
		return learningResult;
	}

	@Override
	public ClassifyingResult classify(NeuroMemDevice device, byte[] pattern) {
		// Reads at most 576 responding neurons.
		return classify(device, pattern, 576);
	}

	@Override
	public ClassifyingResult classify(NeuroMemDevice device, byte[] pattern, int K) {
		UsbDevice usbDevice = getDevice(device);
		UsbDeviceConnection connection = getDeviceConnection(usbDevice);
	    UsbInterface usbInterface = usbDevice.getInterface(0);
	    connection.claimInterface(usbInterface, true);
	    UsbEndpoint outEndpoint = usbInterface.getEndpoint(0);
	    UsbEndpoint inEndpoint = usbInterface.getEndpoint(1);
	    
	    broadcast(connection, outEndpoint, pattern);
	    
	    ClassifyingResult classifyingResult = new ClassifyingResult();
	    List<MappedInfo> tMappedInfos = new ArrayList<MappedInfo>();
        
	    // Per responding neuron the order is DIST, then CAT, then NID. A DIST of 0xFFFF means no
	    // more neurons have responded, so K only caps the count.
	    for (int i = 0; i < K; i++) {
	    	int dist = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_DIST.getValue());
			if (dist == 0xFFFF) {
				break;
			} 

			MappedInfo mappedInfo = new MappedInfo();
			int c = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_CAT.getValue());
			// Bit 15 of the category is the degenerated flag and is removed from the stored
			// category. For example, 0x8003 gives category 3, degenerated.
			if (c > 0x7FFF) {
				mappedInfo.setDegenerated(true);
				c = c & 0x7FFF;
				mappedInfo.setCategory(c);
			} else {
				mappedInfo.setCategory(c);
			}
			
			int id = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_NID.getValue());
			mappedInfo.setId(id);
			mappedInfo.setDistance(dist);
			tMappedInfos.add(mappedInfo);
	    }
	    
	    int nsr = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_NSR.getValue());
	    // Keeps only NSR bits 2 and 3. For example, NSR 0x18 gives 0x8 (identified); 0x0C has both
	    // bits set and falls through to unknown, as does 0.
	    int status = (nsr & 0x4) | (nsr & 0x8);
               
	    if (status == 0x8) {
	    	classifyingResult.setStatus(ClassifyingResult.Status.NM_CLASSIFY_IDENTIFIED);
	    } else if (status == 0x4) {
	    	classifyingResult.setStatus(ClassifyingResult.Status.NM_CLASSIFY_UNCERTAIN);
	    } else {
	    	classifyingResult.setStatus(ClassifyingResult.Status.NM_CLASSIFY_UNKNOWN);
	    }
	    
	    classifyingResult.setMappedInfos(tMappedInfos);
	    powerSave(connection, outEndpoint);
		return classifyingResult;
	}
	
	/**
	 * Uses the same DIST, CAT, NID read order as classify and returns the NIDs in the order they
	 * were read. The CAT value is read and thrown away.
	 */
	private List<Integer> getMappedNIDs(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, byte[] pattern) {
		List<Integer> tMappedNIDs = new ArrayList<Integer>();
		
		broadcast(connection, outEndpoint, pattern);
	    while (true) {
	    	int dist = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_DIST.getValue());
			if (dist == 0xFFFF) {
				break;
			} else {
				read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_CAT.getValue());
				tMappedNIDs.add(read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_NID.getValue()));
			}
		}
		
	    return tMappedNIDs;
	}
	
	private void broadcast(UsbDeviceConnection connection, UsbEndpoint outEndpoint, byte[] pattern) {
		// all but the last component go through NM_COMP; split in two packets when they don't fit 512 bytes
		int size = (pattern.length - 1) * 2 + 8;
	    
		// The header plus two bytes per component must fit in one 512-byte packet. For example,
		// 253 components give (252 * 2) + 8 = 512, which is one packet of 252. 256 components give
		// 518, which is split into 252 and 3. Above 505 components the second chunk exceeds 252
		// and overruns writeBulk's buffer.
		if (size > 512) {
			writeBulk(connection, outEndpoint, NeuroMemRegister.NM_COMP.getValue(), pattern, 0, 252);
			writeBulk(connection, outEndpoint, NeuroMemRegister.NM_COMP.getValue(), pattern, 252, (pattern.length - 1) - 252);
		} else {
			writeBulk(connection, outEndpoint, NeuroMemRegister.NM_COMP.getValue(), pattern, 0, (pattern.length - 1));
		}
		   
	    // Takes the final component, so the pattern needs at least one byte. The byte is
	    // sign-extended to int, so 0xF0 arrives as -16 and its high value byte is sent as 0xFF.
	    write(connection, outEndpoint, NeuroMemRegister.NM_LCOMP.getValue(), pattern[pattern.length - 1]);
	}

	@Override
	public NeuroMemNeuron readNeuron(NeuroMemDevice device, int recordNumber) {
		return readNeuron(device, recordNumber, NEURON_MEMORY);
	}

	@Override
	public NeuroMemNeuron readNeuron(NeuroMemDevice device, int recordNumber, int neuronMemory) {
		List<NeuroMemNeuron> neurons = readNeurons(device, recordNumber, recordNumber, neuronMemory);
		// Returns null when the record number is past the end of the chain.
		return (neurons.size() == 0) ? null : neurons.get(0);
	}
	
	/**
	 * Returns null for a null or empty id list. The caller's list is sorted in place, because the
	 * chain can only be walked forward from its reset point.
	 */
	private List<NeuroMemNeuron> getNeuronsByIds(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, List<Integer> ids){
		if (ids == null || ids.size() == 0) {
			return null;
		}
	    
	    List<NeuroMemNeuron> neurons = new ArrayList<NeuroMemNeuron>();
	    int totalNeurons = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_NCOUNT.getValue());
	    int nsr = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_NSR.getValue()); 
	    
	    // NSR 0x10 plus RESETCHAIN is the same sequence every chain walk here uses before reading
	    // neurons one by one; the saved NSR is written back at the end.
	    write(connection, outEndpoint, NeuroMemRegister.NM_NSR.getValue(), 0x10);

	    Collections.sort(ids);
	    
	    write(connection, outEndpoint, NeuroMemRegister.NM_RESETCHAIN.getValue(), 0);

	    int idx = 0;
	    // Stops at the last neuron or once every requested id has been read, so ids above the
	    // neuron count are skipped.
	    for (int i = 1; i <= totalNeurons; i++) {		
			if (i != ids.get(idx)) {
				// reading the category moves the chain to the next neuron
				read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_CAT.getValue());
				continue;
			} else {
				NeuroMemNeuron neuron = new NeuroMemNeuron();
				// CAT is read last for a matched neuron, so its registers are read before the
				// chain moves on. Unlike readNeurons, this reads MAXIF but not the prototype.
				int ncr = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_NCR.getValue());
				int aif = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_AIF.getValue());
				int minif = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_MINIF.getValue());
				int maxif = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_MAXIF.getValue());
				int category = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_CAT.getValue());
			    int context = ncr & 0x7F;
			    int normBit = (ncr >> 7) & 0x01;
			    NeuroMemNormType normType = (normBit == 1) ? NeuroMemNormType.Lsup : NeuroMemNormType.L1;
			    // Removes the degenerated flag in bit 15 and keeps the plain category.
			    if (category > 0x7FFF) {
			    	category = category & 0x7FFF; 
			    } 

			    int id = ids.get(idx);
			    neuron.setId(id);
			    neuron.setContext(context);
			    neuron.setNormType(normType);
				neuron.setMaxIF(maxif);
				neuron.setMinIF(minif);
				neuron.setAif(aif);
				neuron.setCategory(category);
				neurons.add(neuron);
				
				idx++;
				if (idx >= ids.size()) {
					break;
				}
			}
		}
	    
	    write(connection, outEndpoint, NeuroMemRegister.NM_NSR.getValue(), nsr);
		return neurons;
	}
	
	@Override
	public List<NeuroMemNeuron> readNeurons(NeuroMemDevice device, int firstRecordNumber, int lastRecordNumber) {
		return readNeurons(device, firstRecordNumber, lastRecordNumber, NEURON_MEMORY);
	}

	@Override
	public List<NeuroMemNeuron> readNeurons(NeuroMemDevice device, int firstRecordNumber, int lastRecordNumber, int neuronMemory) {
		UsbDevice usbDevice = getDevice(device);
		UsbDeviceConnection connection = getDeviceConnection(usbDevice);
	    UsbInterface usbInterface = usbDevice.getInterface(0);
	    connection.claimInterface(usbInterface, true);
	    UsbEndpoint outEndpoint = usbInterface.getEndpoint(0);
	    UsbEndpoint inEndpoint = usbInterface.getEndpoint(1);
	    
	    ArrayList<NeuroMemNeuron> neurons = new ArrayList<NeuroMemNeuron>();

	    // The original NSR is saved so it can be restored after the walk.
	    int nsr = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_NSR.getValue());
	    write(connection, outEndpoint, NeuroMemRegister.NM_NSR.getValue(), 0x10);
	    write(connection, outEndpoint, NeuroMemRegister.NM_RESETCHAIN.getValue(), 0);

	    int category = 0;
	    int id = 1;
	    boolean chainEnded = false;
		// Skips to the first requested record by reading CAT once per earlier neuron. A category
		// of 0xFFFF or 0 means the chain ended first, and an empty list is returned. For example,
		// with firstRecordNumber 3, neurons 1 and 2 are skipped.
		for (; id < firstRecordNumber; id++) {
			category = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_CAT.getValue());
			if (category == 0xFFFF || category == 0) {
				chainEnded = true;
				break;
			}
		}

		if (!chainEnded) {
			// If first is greater than last, this loop does nothing and the list stays empty.
			for (; id <= lastRecordNumber; id++) {
				// NCR 0xFFFF marks the end of the chain, so fewer neurons than requested may come
				// back.
				int ncr = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_NCR.getValue());
				if (ncr == 0xFFFF) {
					break;
				} else {
					int context = ncr & 0x7F;
					int normBit = (ncr >> 7) & 0x01;
					NeuroMemNormType normType = (normBit == 1) ? NeuroMemNormType.Lsup : NeuroMemNormType.L1;
					// Reads neuronMemory COMP values and keeps only the low byte of each 16-bit
					// read.
					byte[] prototype = new byte[neuronMemory];
					for (int j = 0; j < prototype.length; j++) {
						prototype[j] = (byte) (read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_COMP.getValue()) & 0xFF);
					}

					int aif = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_AIF.getValue());
					int minif = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_MINIF.getValue());
					// CAT is read last so the chain moves to the next neuron only after all this
					// neuron's registers are read. The category is stored raw, including bit 15,
					// and MAXIF is not read here.
					int neuronCategory = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_CAT.getValue());
					
					NeuroMemNeuron neuron = new NeuroMemNeuron();
					neuron.setId(id);
					neuron.setContext(context);
					neuron.setNormType(normType);
					neuron.setPrototype(prototype);
					neuron.setMinIF(minif);
					neuron.setAif(aif);
					neuron.setCategory(neuronCategory); 
					neurons.add(neuron);
				}
			}
		}
		
		// NSR is restored only on the normal path; a transfer failure throws before this line.
		write(connection, outEndpoint, NeuroMemRegister.NM_NSR.getValue(), nsr);
	    powerSave(connection, outEndpoint);
		return neurons;
	}

	@Override
	public void writeNeurons(NeuroMemDevice device, List<NeuroMemNeuron> neurons) {
		UsbDevice usbDevice = getDevice(device);
		UsbDeviceConnection connection = getDeviceConnection(usbDevice);
	    UsbInterface usbInterface = usbDevice.getInterface(0);
	    connection.claimInterface(usbInterface, true);
	    UsbEndpoint outEndpoint = usbInterface.getEndpoint(0);
	    UsbEndpoint inEndpoint = usbInterface.getEndpoint(1);
	    
	    // Forgets the network first, so the given list replaces the chip's contents and is not
	    // added to them.
	    int nsr = read(connection, outEndpoint, inEndpoint, NeuroMemRegister.NM_NSR.getValue());
   		write(connection, outEndpoint, NeuroMemRegister.NM_FORGET.getValue(), 0);

   		write(connection, outEndpoint, NeuroMemRegister.NM_NSR.getValue(), 0x10);
   		write(connection, outEndpoint, NeuroMemRegister.NM_RESETCHAIN.getValue(), 0);

       for (NeuroMemNeuron neuron : neurons) {
			int ctx = neuron.getContext();
			// Uses the same bit-7 norm encoding as setContext, so context values above 0x7F keep
			// their bit 7 whatever the norm.
			if (neuron.getNormType() == NeuroMemNormType.Lsup){
			   ctx |= 0x80;
			}

			write(connection, outEndpoint, NeuroMemRegister.NM_NCR.getValue(), ctx);
			
			int prototypeLength = neuron.getPrototype().length;
			// Prototypes longer than 252 bytes go in two packets, because one writeBulk packet
			// holds at most 252 components. This supports up to 504 bytes.
			if (prototypeLength > 252) {
				writeBulk(connection, outEndpoint, NeuroMemRegister.NM_COMP.getValue(), neuron.getPrototype(), 0, 252);
				writeBulk(connection, outEndpoint, NeuroMemRegister.NM_COMP.getValue(), neuron.getPrototype(), 252, prototypeLength - 252);
			} else {
				writeBulk(connection, outEndpoint, NeuroMemRegister.NM_COMP.getValue(), neuron.getPrototype(), 0, neuron.getPrototype().length);
			}
			
			write(connection, outEndpoint, NeuroMemRegister.NM_AIF.getValue(), neuron.getAif());
			write(connection, outEndpoint, NeuroMemRegister.NM_MINIF.getValue(), neuron.getMinIF());
			// Each neuron is written in the order NCR, COMP, AIF, MINIF, CAT; CAT comes last,
			// mirroring readNeurons, where CAT is the final access for each neuron.
			write(connection, outEndpoint, NeuroMemRegister.NM_CAT.getValue(), neuron.getCategory());
		}

       // Restores the NSR read before the forget.
       write(connection, outEndpoint, NeuroMemRegister.NM_NSR.getValue(), nsr);
       powerSave(connection, outEndpoint);
	}

	@Override
	public int read(NeuroMemDevice device, NeuroMemRegister register) {
		// Defaults to the NM500 module address.
		return read(device, NeuroMemDeviceModule.NM500, register);
	}

	@Override
	public int read(NeuroMemDevice device, NeuroMemDeviceModule deviceModule, NeuroMemRegister register) {
		UsbDevice usbDevice = getDevice(device);
		UsbDeviceConnection connection = getDeviceConnection(usbDevice);
	    UsbInterface usbInterface = usbDevice.getInterface(0);
	    connection.claimInterface(usbInterface, true);
	    UsbEndpoint outEndpoint = usbInterface.getEndpoint(0);
	    UsbEndpoint inEndpoint = usbInterface.getEndpoint(1);
	    
	    int value = read(connection, outEndpoint, inEndpoint, deviceModule.getValue(), register.getValue());
	    powerSave(connection, outEndpoint);
		return value;
	}
	
	private int read(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, int registerAddr) {
		return read(connection, outEndpoint, inEndpoint, NeuroMemDeviceModule.NM500.getValue(), registerAddr);
	}
	
	/**
	 * Sends a read request and returns the 16-bit value from the start of the reply. The request
	 * and the reply are each one 512-byte transfer, and a negative transfer result throws
	 * IllegalStateException with the register number.
	 */
	private int read(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, int moduleAddr, int registerAddr) {
		byte[] sendByte = new byte[512];
		byte[] receiveByte = new byte[512];

		sendByte[0] = 0x01;
		// A read sends the module address unchanged; write adds 0x80 to this byte, which is the
		// only header difference between the two.
		sendByte[1] = (byte) (moduleAddr + 0x00);
		sendByte[2] = 0x00;
		sendByte[3] = 0x00;
		sendByte[4] = (byte) (registerAddr + 0x00);
		sendByte[5] = 0x00;
		sendByte[6] = 0x00;
		// Requests one value, the same count that write sends for a single register.
		sendByte[7] = 0x01;

		int result1 = connection.bulkTransfer(outEndpoint, sendByte, sendByte.length, TIMEOUT);
		if (result1 < 0) {
			throw new IllegalStateException("failed bulkTransfer at outEndpoint (" + registerAddr + "): " + result1);
		}

		int result2 = connection.bulkTransfer(inEndpoint, receiveByte, receiveByte.length, TIMEOUT);
		if (result2 < 0) {
			throw new IllegalStateException("failed bulkTransfer at inEndpoint (" + registerAddr + "): " + result2);
		}

		// Big-endian: reply bytes 0x01, 0x2C give 300. A device end-marker of 0xFFFF comes back as
		// 65535, matching the 0xFFFF checks elsewhere.
		return ((receiveByte[0] & 0xFF) << 8) + (receiveByte[1] & 0xFF);
	}

	@Override
	public void write(NeuroMemDevice device, NeuroMemRegister register, int value) {
		write(device, NeuroMemDeviceModule.NM500, register, value);
	}

	@Override
	public void write(NeuroMemDevice device, NeuroMemDeviceModule deviceModule, NeuroMemRegister register, int value) {
		UsbDevice usbDevice = getDevice(device);
		UsbDeviceConnection connection = getDeviceConnection(usbDevice);
	    UsbInterface usbInterface = usbDevice.getInterface(0);
	    connection.claimInterface(usbInterface, true);
	    UsbEndpoint outEndpoint = usbInterface.getEndpoint(0);
	    write(connection, outEndpoint, deviceModule.getValue(), register.getValue(), value);
	    powerSave(connection, outEndpoint);
	}
	
	private void write(UsbDeviceConnection connection, UsbEndpoint outEndpoint, int registerAddr, int value) {
		write(connection, outEndpoint, NeuroMemDeviceModule.NM500.getValue(), registerAddr, value);
	}

	/**
	 * Fire-and-forget: sends one packet and reads no reply, so only the transfer result is
	 * checked.
	 */
	private void write(UsbDeviceConnection connection, UsbEndpoint outEndpoint, int moduleAddr, int registerAddr, int value) {
		byte[] sendByte = new byte[512];

		sendByte[0] = 0x01;
		sendByte[1] = (byte) (moduleAddr + 0x80);
		sendByte[2] = 0x00;
		sendByte[3] = 0x00;
		sendByte[4] = (byte) (registerAddr + 0x00);
		sendByte[5] = 0x00;
		sendByte[6] = 0x00;
		sendByte[7] = 0x01;
		// Big-endian value. For example, 0x1234 is sent as 0x12 then 0x34; bits above 16 are
		// dropped, so 0x12345 is sent as 0x2345.
		sendByte[8] = (byte) ((value >> 8) & 0xFF);
		sendByte[9] = (byte) ((value + 0x0000) & 0xFF);

		int result1 = connection.bulkTransfer(outEndpoint, sendByte, sendByte.length, TIMEOUT);
		if (result1 < 0) {
			throw new IllegalStateException("failed bulkTransfer at outEndpoint (" + registerAddr + ", " + value + "): " + result1);
		}
	}

	private void writeBulk(UsbDeviceConnection connection, UsbEndpoint outEndpoint, int registerAddr, byte[] value, int valueOffset, int length) {
		writeBulk(connection, outEndpoint, NeuroMemDeviceModule.NM500.getValue(), registerAddr, value, valueOffset, length);
	}
	
	/**
	 * Sends length components to one register in a single packet, with each byte in the low half
	 * of a two-byte slot. The header takes 8 bytes, so length must be at most 252 ((512 - 8) / 2).
	 */
	private void writeBulk(UsbDeviceConnection connection, UsbEndpoint outEndpoint, int moduleAddr, int registerAddr, byte[] value, int valueOffset, int length) {
		byte[] sendByte = new byte[512];

		sendByte[0] = 0x01;
		sendByte[1] = (byte) (moduleAddr + 0x80);
		sendByte[2] = 0x00;
		sendByte[3] = 0x00;
		sendByte[4] = (byte) (registerAddr + 0x00);
		sendByte[5] = 0x00;
		// The component count is sent big-endian. For example, a length of 252 is sent as 0x00,
		// 0xFC.
		sendByte[6] = (byte) ((length >> 8) & 0xFF);
		sendByte[7] = (byte) ((length + 0x0000) & 0xFF);

		// For example, value bytes 7 and 9 fill slots 8 to 11 as 0x00 07 00 09.
		for (int iPos = 0; iPos < length; iPos++) {
			sendByte[8 + 2 * iPos + 0] = (byte) 0x00;
			sendByte[8 + 2 * iPos + 1] = value[valueOffset + iPos];
		}

		int result1 = connection.bulkTransfer(outEndpoint, sendByte, sendByte.length, TIMEOUT);
		if (result1 < 0) {
			throw new IllegalStateException("failed bulkTransfer at outEndpoint (" + registerAddr + ", " + value + "): " + result1);
		}
	}

	@Override
	public void powerSave(NeuroMemDevice device) {
		UsbDevice usbDevice = getDevice(device);
		UsbDeviceConnection connection = getDeviceConnection(usbDevice);
	    UsbInterface usbInterface = usbDevice.getInterface(0);
	    connection.claimInterface(usbInterface, true);
	    UsbEndpoint outEndpoint = usbInterface.getEndpoint(0);
	    powerSave(connection, outEndpoint);
	}
	
	/**
	 * Writes 1 to NM_POWERSAVE. Every public operation here calls it as its last step.
	 */
	private void powerSave(UsbDeviceConnection connection, UsbEndpoint outEndpoint) {
		write(connection, outEndpoint, NeuroMemRegister.NM_POWERSAVE.getValue(), 1);
	}
	
	/**
	 * Reverse lookup that compares device names; returns null when no listed device matches.
	 */
	private NeuroMemDevice getNeuroMemDevice(UsbDevice device) {
		for (Map.Entry<NeuroMemDevice, UsbDevice> deviceEntry : mDeviceList.entrySet()) {
			if (device.getDeviceName().equals(deviceEntry.getValue().getDeviceName())) {
				return deviceEntry.getKey();
			}
		}

		return null;
	}
	
	/**
	 * Only affects registrations made after the call: getDevices registers whatever this field
	 * holds, and onReceive unregisters the current value.
	 */
	public void setUsbPermissionBroadcastReceiver(BroadcastReceiver mUsbPermissionReceiver) {
		this.mUsbPermissionReceiver = mUsbPermissionReceiver;
	}
	
	private class UsbPermissionBroadcastReceiver extends BroadcastReceiver {
		
		/**
		 * Only unregisters on the permission action and does not read the grant result; whether
		 * permission was granted is checked later through hasPermission.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action)) {
				mContext.unregisterReceiver(mUsbPermissionReceiver);
			}
		}
	}
	
	/**
	 * Drops the text; only exceptions are logged.
	 */
	private void showMessage(String text) {
	}
	
	/**
	 * Logged under the class name as a device-listing failure, because getDevices is the only
	 * caller.
	 */
	private void showMessage(Exception e) {
		Log.e("NeuroMemOTGService", "Device listing failed", e);
	}
}
