/*
 * Wraps Android's TelephonyManager so callers read telephony values for one chosen SIM. In
 * single-SIM mode each getter goes straight to the platform manager. In dual-SIM mode the getters
 * call per-subscription or per-slot variants found by reflection, keyed by operatorSimId or
 * operatorSlot. setupBralatroTelephonyManager picks the mode and the SIM whose operator
 * MccServiceSettings.isOperatorSim accepts; it runs from the constructor and again on each local
 * SIM_CARD_CHANGED broadcast. In dual mode, cell info, cell location and data state come from the
 * cached values of a MultiSimStatusListener rather than live calls. Most reflective helpers answer
 * null or -1 when the method is missing or its call throws, so callers must read those as unknown.
 */
package com.bralatro.mcc.api.tools;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.extensionfunctions.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BralatroTelephonyManager {
    /**
     * True only when setup found a non-null IMEI or device ID for both slots. Every public getter
     * branches on it, choosing either the platform call or the per-SIM reflective call.
     */
    private boolean isDualSim;
    /**
     * Set only when setup matched a SIM operator through MccServiceSettings.isOperatorSim. Each
     * setup run clears it first.
     */
    private boolean hasOperatorSim;

    /**
     * Subscription id of the chosen SIM, or -1 when none has been chosen. In the single-SIM branch
     * it takes slot 0's id, which is -1 when that lookup failed.
     */
    private int operatorSimId = -1;
    /**
     * Slot index 0 or 1 of the chosen SIM, with -1 before a choice. Slot-keyed calls read it
     * through getOperatorSlot, which turns -1 into 0.
     */
    private int operatorSlot = -1;

    /**
     * Platform manager for the default subscription. Direct calls in single mode and every
     * reflective invocation go through it.
     */
    private TelephonyManager mTelephonyManager;

    private static BralatroTelephonyManager mBralatroTelephonyManager = null;

    /**
     * Created only in the dual branch of setup. Dual-mode getCellLocation, getDataState and
     * getAllCellInfo answer from its last callbacks.
     */
    private MultiSimStatusListener multiSimStatusListener;

    /**
     * The wrapper registered for each caller's listener in listen.
     */
    private final Map<PhoneStateListener, MultiSimListener> mChainedListeners = new HashMap<>();

    /**
     * The first call builds the instance from ctx and its TELEPHONY_SERVICE, and that ctx is also
     * where the SIM-change receiver is registered. Later calls ignore ctx and return the same
     * instance.
     */
    @NonNull
    public static BralatroTelephonyManager getInstance(@NonNull Context ctx) {
        if (mBralatroTelephonyManager == null) {
            mBralatroTelephonyManager = new BralatroTelephonyManager(ctx, (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE));
        }

        return mBralatroTelephonyManager;
    }

    /**
     * getDeclaredMethod finds only methods declared on r itself, not inherited ones, and a null
     * params array means a no-argument method. Any failure, such as a missing method, becomes
     * null, so every caller checks for null before invoking.
     */
    private static Method getMethodViaReflection(@NonNull Class r, String methodName, Class[] params) {
        try {
            return r.getDeclaredMethod(methodName, params);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reruns the whole setup on each SIM-changed broadcast, so the mode and the chosen SIM follow
     * the current cards. Exceptions are logged here and never reach the broadcast dispatcher.
     */
    private BroadcastReceiver mSimChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Toast.debugToast(context, "New SIM detected. Setting up BralatroTelephonyManager");
                BralatroLogger.d("pallet", "New SIM detected. Setting up BralatroTelephonyManager");
                setupBralatroTelephonyManager(context);
            } catch (Exception e) {
                BralatroTools.logException(this.getClass().getName(), e);
            }

        }
    };

    /**
     * The receiver is registered before the first setup, so a SIM-change broadcast delivered after
     * construction triggers a fresh setup.
     */
    public BralatroTelephonyManager(@NonNull Context context, @NonNull TelephonyManager tm) {
        mTelephonyManager = tm;

        LocalBroadcastManager.getInstance(context).registerReceiver(mSimChangedReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.SIM_CARD_CHANGED_ACTION"));

        setupBralatroTelephonyManager(context);

    }

    /**
     * Decision path on Lollipop and later. If slot 1 has no subscription id (-1), the device is
     * treated as single-SIM on slot 0. Otherwise both slots must report an identifier for dual
     * mode, and in dual mode the operator of each SIM is tested. Example: slot 0 operator "X" is
     * not accepted and slot 1 operator "Y" is accepted, so operatorSlot becomes 1 and
     * operatorSimId becomes slot 1's id.
     */
    public void setupBralatroTelephonyManager(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A rerun after a SIM change starts from no operator SIM, so a removed or swapped
            // one is not kept.
            hasOperatorSim = false;
            operatorSimId = -1;
            operatorSlot = -1;

            // -2 marks an id that was never looked up. It stays only if getSimId itself throws,
            // because getSimId normally turns failures into -1.
            int sim0Id = -2;
            int sim1Id = -2;

            try {
                sim0Id = getSimId(0);

                sim1Id = getSimId(1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // getSimId returns -1 for slot 1 both on a failed lookup and on the Integer.MAX_VALUE
            // id. getSimOperator() here reaches the platform call, because isDualSim was set false
            // on the line before it.
            if (sim1Id == -1) {
                isDualSim = false;
                operatorSlot = 0;
                operatorSimId = sim0Id;
                if (MccServiceSettings.isOperatorSim(getSimOperator())) {
                    hasOperatorSim = true;
                }
            } else {
                // getImei(int) already catches its own exceptions and falls back to getDeviceId
                // when the method is missing. This catch is a second route to the same fallback.
                String sim0Imei;
                try {
                    sim0Imei = getImei(0);
                } catch (Exception e) {
                    sim0Imei = getDeviceId(0);
                }
                String sim1Imei;
                try {
                    sim1Imei = getImei(1);
                } catch (Exception e) {
                    sim1Imei = getDeviceId(1);
                }

                // Slot 1 can have a subscription id while one identifier is null. In that case the
                // device still takes the single-SIM branch on slot 0.
                isDualSim = (sim0Imei != null) && (sim1Imei != null);

                if (isDualSim) {
                    String sim0Operator = getSimOperator(sim0Id);
                    if (MccServiceSettings.isOperatorSim(sim0Operator)) {
                        operatorSlot = 0;
                        operatorSimId = sim0Id;
                        hasOperatorSim = true;
                    }

                    String sim1Operator = getSimOperator(sim1Id);
                    // Slot 1 replaces slot 0 only when both operators are known, they differ
                    // ignoring case, and slot 1's operator is accepted. Example: both SIMs report
                    // "X" and "X" is accepted, so slot 0 stays chosen. If slot 0's operator is
                    // null, slot 1 is never chosen.
                    if (sim0Operator != null && sim1Operator != null && !sim0Operator.equalsIgnoreCase(sim1Operator) && MccServiceSettings.isOperatorSim(sim1Operator)) {
                        operatorSlot = 1;
                        operatorSimId = sim1Id;
                        hasOperatorSim = true;
                    }
                    // This is the only place isDualSim becomes true, and it is always set together
                    // with this listener. So in dual mode getDataState and getAllCellInfo can read
                    // the listener without a null check. operatorSimId is still -1 here if neither
                    // SIM matched. The listener of an earlier setup is unregistered first.
                    if (multiSimStatusListener != null)
                        mTelephonyManager.listen(multiSimStatusListener, PhoneStateListener.LISTEN_NONE);
                    multiSimStatusListener = new MultiSimStatusListener(operatorSimId);
                    mTelephonyManager.listen(multiSimStatusListener,PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_CELL_LOCATION);
                } else {
                    operatorSlot = 0;
                    operatorSimId = sim0Id;
                    // isDualSim is already false here, so getSimOperator() reads the platform's
                    // default SIM rather than a slot-specific one.
                    if (MccServiceSettings.isOperatorSim(getSimOperator())) {
                        hasOperatorSim = true;
                    }
                }
            }
        } else {
            // Before Lollipop there are no subscription ids. operatorSimId and hasOperatorSim keep
            // their prior values, which are -1 and false on the first run.
            isDualSim = false;
            operatorSlot = 0;
        }

    }

    public boolean isDualSim() {
        return isDualSim;
    }
    public boolean hasOperatorSim() {
        return hasOperatorSim;
    }

    private int getOperatorSimId() {
        return operatorSimId;
    }

    /**
     * Turns the -1 "no choice" marker into slot 0, so slot-indexed reflective calls always receive
     * index 0 or higher.
     */
    private int getOperatorSlot() {
        return operatorSlot > 0 ? operatorSlot : 0;
    }

    /**
     * Tries the int[] form of SubscriptionManager.getSubId first and the long[] form only when the
     * result is negative. Integer.MAX_VALUE is then mapped to -1. Example: the int form fails and
     * returns -1, and the long form yields 5, so the result is 5.
     */
    private int getSimId(int slotNumber) {
        int SIMId = -2;
        try {
            SIMId = getIntSimID(slotNumber);
            if (SIMId < 0)
            {
                SIMId = getLongSimID(slotNumber);
            }
            if (SIMId == Integer.MAX_VALUE)
            {
                SIMId = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            BralatroLogger.getInstance().log(this.getClass().getName(), "Could not get simId for slot " + String.valueOf(slotNumber));
        }
        return SIMId;
    }

    @RequiresApi(Build.VERSION_CODES.M)
    public int getPhoneCount() {
        if (!isDualSim) {
            return
                    mTelephonyManager.getPhoneCount();
        } else {
            return mTelephonyManager.getPhoneCount();
        }

    }

    @SuppressLint({"MissingPermission"})
    @Nullable
    public String getImei() {
        if (!isDualSim) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return mTelephonyManager.getImei();
            }
            return getDeviceId(getOperatorSlot());
        } else {
            return getImei(getOperatorSlot());
        }
    }

    /**
     * Uses getMethod, which unlike getMethodViaReflection also finds public inherited methods. A
     * missing getImei(int) falls back to getDeviceId(slot), and every other failure yields null.
     */
    @Nullable
    protected String getImei(int slot) {
        try {
            Class<?> telephonyClass = Class.forName("android.telephony.TelephonyManager");
            Method method = telephonyClass.getMethod("getImei", Integer.TYPE);
            return (String) method.invoke(mTelephonyManager, slot);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.v("kinto1", "deviceid1: " + e);
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Log.v("kinto1", "deviceid1: " + e);
            return null;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Log.v("kinto1", "deviceid1: " + e);
            return null;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.v("kinto1", "deviceid1: " + e);
            return getDeviceId(slot);
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("kinto1", "deviceid1: " + e);
            return null;
        }
    }

    @SuppressLint({"MissingPermission"})
    public String getDeviceSoftwareVersion() {
        if (!isDualSim) {
            return mTelephonyManager.getDeviceSoftwareVersion();
        } else {
            return
                    getDeviceSoftwareVersion(getOperatorSlot());
        }
    }

    private String getDeviceSoftwareVersion(int slotId) {
        Method getDeviceSoftwareVerMethod = getMethodViaReflection(mTelephonyManager.getClass(), "getDeviceSoftwareVersion", new Class[]{Integer.TYPE});
        if (getDeviceSoftwareVerMethod != null) {
            try {
                return (String) getDeviceSoftwareVerMethod.invoke(mTelephonyManager, slotId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    @Deprecated
    @SuppressLint({"MissingPermission"})
    @Nullable
    public String getDeviceId() {
        if (!isDualSim) {
            return mTelephonyManager.getDeviceId();
        } else {
            return getDeviceId(getOperatorSlot());
        }
    }

    @Deprecated
    @Nullable
    public String getDeviceId(int slot) {
        int chosen_slot = slot;
        if (chosen_slot < 0) {
            chosen_slot = 0;
        }

        Method getDeviceIdMethod = getMethodViaReflection(mTelephonyManager.getClass(), "getDeviceId", new Class[]{Integer.TYPE});
        if (getDeviceIdMethod != null) {
            try {
                return (String) getDeviceIdMethod.invoke(mTelephonyManager, chosen_slot);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    @Deprecated
    @Nullable
    public CellLocation getCellLocation() {
        if (!isDualSim) {
            return mTelephonyManager.getCellLocation();
        } else {
            if(multiSimStatusListener !=null){
                return multiSimStatusListener.getLastCellLocation();
            }
            return null;
        }
    }

    @Deprecated
    @Nullable
    public List<NeighboringCellInfo> getNeighboringCellInfo() {
        if (!isDualSim) {
            return mTelephonyManager.getNeighboringCellInfo();
        } else {
            return null;
        }
    }

    @Nullable
    public String getNetworkOperatorName() {
        if (!isDualSim) {
            return mTelephonyManager.getNetworkOperatorName();
        } else {
            // The reflective helper receives operatorSimId, the subscription id, even though its
            // parameter is named slotId.
            return getNetworkOperatorName(getOperatorSimId());
        }
    }

    @Nullable
    private String getNetworkOperatorName(int slotId) {
        Method getNetworkOperatorNameMethod = getMethodViaReflection(mTelephonyManager.getClass(), "getNetworkOperatorName", new Class[]{Integer.TYPE});
        if (getNetworkOperatorNameMethod != null) {
            try {
                return (String) getNetworkOperatorNameMethod.invoke(mTelephonyManager, slotId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Nullable
    public String getNetworkOperator() {
        if (!isDualSim) {
            return mTelephonyManager.getNetworkOperator();
        } else {
            return getNetworkOperator(operatorSimId);
        }
    }

    /**
     * Tries the long-parameter overload first and the int overload only when the first returns
     * null. A null comes back when the method is missing, its call fails, or it really returns
     * null.
     */
    @Nullable
    private String getNetworkOperator(int simId) {
        String networkOperator = (String) callReflectionLongSimMethod("getNetworkOperator", simId);
        if (networkOperator == null)
        {
            networkOperator = (String) callReflectionIntSimMethod("getNetworkOperator", simId);
        }

        return networkOperator;


    }

    @Nullable
    public int getNetworkType() {
        if (!isDualSim) {
            return
                    mTelephonyManager.getNetworkType();
        } else {
            return getNetworkType(operatorSimId);
        }
    }
    /**
     * Returns the boxed int result unboxed. -1 means the method was missing or its invocation
     * failed.
     */
    @Nullable
    private int getNetworkType(int simId) {
        Method getNetworkTypeMethod = getMethodViaReflection(
                mTelephonyManager.getClass(), "getNetworkType", new Class[]{ Integer.TYPE});
        if (getNetworkTypeMethod != null) {
            try {
                int networkType =
                        (int) getNetworkTypeMethod.invoke(
                                mTelephonyManager, simId);
                return networkType;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return -1;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return -1;
        }
    }

    @SuppressLint("MissingPermission")
    @RequiresApi(api = Build.VERSION_CODES.N)
    public int getVoiceNetworkType() {
        if (!isDualSim) {
            return
                    mTelephonyManager.getVoiceNetworkType();
        } else {
            return getVoiceNetworkType(operatorSimId);
        }
    }

    /**
     * Same lookup-and-invoke pattern, with -1 standing in for a missing method or a failed call.
     */
    @NonNull
    private int getVoiceNetworkType(int simId) {
        Method getVoiceNetworkTypeMethod = getMethodViaReflection(mTelephonyManager.getClass(), "getVoiceNetworkType", new Class[]{Integer.TYPE});
        if (getVoiceNetworkTypeMethod != null) {
            try {
                int voiceNetworkTypeInfo = (int) getVoiceNetworkTypeMethod.invoke(mTelephonyManager, simId);
                return voiceNetworkTypeInfo;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return -1;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return -1;
        }
    }

    public int getSimState() {
        if (!isDualSim) {
            return
                    mTelephonyManager.getSimState();
        } else {
            return getSimState(operatorSimId);
        }
    }

    /**
     * -1 is returned on a missing method or a failed call, so callers must handle it alongside the
     * platform's SIM state codes.
     */
    @NonNull
    private int getSimState(int simId) {
        Method getSimStateMethod = getMethodViaReflection(mTelephonyManager.getClass(), "getSimState", new Class[]{Integer.TYPE});
        if (getSimStateMethod != null) {
            try {
                int simState = (int) getSimStateMethod.invoke(mTelephonyManager, simId);
                return simState;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return -1;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return -1;
        }
    }

    @Nullable
    public String getSimOperator() {
        if (!isDualSim) {
            return
                    mTelephonyManager.getSimOperator();
        } else {
            return getSimOperator(operatorSimId);
        }
    }

    /**
     * Public because setup calls it with raw slot ids before a SIM is chosen. It uses the same
     * long-then-int fallback as getNetworkOperator.
     */
    @Nullable
    public String getSimOperator(int simId) {
        String simOperator = (String) callReflectionLongSimMethod("getSimOperator", simId);
        if (simOperator == null)
        {
            simOperator = (String) callReflectionIntSimMethod("getSimOperator", simId);
        }

        return simOperator;


    }

    @Nullable
    public String getSimOperatorName() {
        if (!isDualSim) {
            return  mTelephonyManager.getSimOperatorName();
        } else {
            return getSimOperatorName(operatorSimId);
        }
    }

    @Nullable
    private String getSimOperatorName(int simId) {
        // When getSimOperatorName(int) is not declared, the lookup retries with the name
        // getSimOperatorNameForSubscription, using the same int parameter.
        Method getSimOperatorNameMethod = getMethodViaReflection(mTelephonyManager.getClass(), "getSimOperatorName", new Class[]{Integer.TYPE});
        if (getSimOperatorNameMethod == null) {
            getSimOperatorNameMethod = getMethodViaReflection(mTelephonyManager.getClass(), "getSimOperatorNameForSubscription", new Class[]{Integer.TYPE});
        }
        if (getSimOperatorNameMethod != null) {
            try {
                String simOperatorName = (String) getSimOperatorNameMethod.invoke(mTelephonyManager, simId);
                return simOperatorName;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    @Nullable
    public String getSimCountryIso() {
        if (!isDualSim) {
            return
                    mTelephonyManager.getSimCountryIso();
        } else {
            return getSimCountryIso(operatorSimId);
        }
    }

    /**
     * Returns null when the lookup or the invocation fails.
     */
    @Nullable
    private String getSimCountryIso(int simId){
        Method getSimCountryIsoMethod = getMethodViaReflection(mTelephonyManager.getClass(), "getSimCountryIso", new Class[]{Integer.TYPE});
        if (getSimCountryIsoMethod != null) {
            try {
                String simCountryIso = (String) getSimCountryIsoMethod.invoke(mTelephonyManager, simId);
                return simCountryIso;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @Nullable
    public String getSimSerialNumber() {
        if (!isDualSim) {
            return mTelephonyManager.getSimSerialNumber();
        } else {
            return getSimSerialNumber(operatorSimId);
        }
    }

    /**
     * Returns null on a missing method or a failed invocation.
     */
    @Nullable
    private String getSimSerialNumber(int simId) {
        Method getSimSerialNumberMethod = getMethodViaReflection(mTelephonyManager.getClass(), "getSimSerialNumber", new Class[]{Integer.TYPE});
        if (getSimSerialNumberMethod != null) {
            try {
                String simSerialNumber = (String) getSimSerialNumberMethod.invoke(mTelephonyManager, simId);
                return simSerialNumber;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @Nullable
    public String getSubscriberId() {
        if (!isDualSim) {
            return mTelephonyManager.getSubscriberId();
        } else {
            return getSubscriberId(operatorSimId);
        }
    }

    /**
     * Returns null on a missing method or a failed invocation.
     */
    @Nullable
    private String getSubscriberId(int simId) {
        Method getSubscriberIdMethod = getMethodViaReflection(mTelephonyManager.getClass(), "getSubscriberId", new Class[]{Integer.TYPE});
        if (getSubscriberIdMethod != null) {
            try {
                String subscriberId = (String) getSubscriberIdMethod.invoke(mTelephonyManager, simId);
                return subscriberId;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }
    public int getCallState() {
        if (!isDualSim) {
            return
                    mTelephonyManager.getCallState();
        } else {
            return getCallState(operatorSimId);
        }
    }

    /**
     * -1 signals a missing method or a failed invocation.
     */
    @NonNull
    private int getCallState(int simId) {
        Method getCallStateMethod = getMethodViaReflection(mTelephonyManager.getClass(), "getCallState", new Class[]{Integer.TYPE});
        if (getCallStateMethod != null) {
            try {
                int callState = (int) getCallStateMethod.invoke(mTelephonyManager, simId);
                return callState;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return -1;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return -1;
        }
    }

    public int getDataState() {
        if (!isDualSim) {
            return
                    mTelephonyManager.getDataState();
        }
        // The dual branch returns the data connection state cached by the listener, not a live
        // query.
        return multiSimStatusListener.getLastDataConnectionState();
    }

    /**
     * Each caller listener gets one MultiSimListener wrapper, stored in mChainedListeners.
     * LISTEN_NONE unregisters the wrapper and then drops the mapping, so a later listen call for
     * that listener builds a new wrapper with the operatorSimId current at that time. Example:
     * register, SIM change, LISTEN_NONE, register again, and the new wrapper uses the new id.
     */
    public void listen(PhoneStateListener listener, int events) {
        // operatorSimId is captured when the listener is first registered. A later setup run after
        // a SIM change does not update listeners that are already registered. Later calls for the
        // same listener, LISTEN_NONE too, reach the wrapper registered then.
        MultiSimListener chainedListener = mChainedListeners.get(listener);
        if (chainedListener == null) {
            chainedListener = new MultiSimListener(operatorSimId, listener);
            mChainedListeners.put(listener, chainedListener);
        }
        mTelephonyManager.listen(chainedListener, events);
        if (events == PhoneStateListener.LISTEN_NONE)
            mChainedListeners.remove(listener);
    }

    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public List<CellInfo> getAllCellInfo() {
        if (!isDualSim) {
            return mTelephonyManager.getAllCellInfo();
        } else {
            // In dual mode this returns the cell info list last delivered to the listener.
            return multiSimStatusListener.getLastCellInfo();
        }
    }

    @SuppressLint({"NewApi", "MissingPermission"})
    @Nullable
    public ServiceState getServiceState() {
        if (!isDualSim) {
            return  mTelephonyManager.getServiceState();
        } else {
            return getServiceState(operatorSimId);
        }
    }

    /**
     * Uses the platform method getServiceStateForSubscriber with the subscription id. Returns null
     * when that method is missing or its call fails.
     */
    @Nullable
    private ServiceState getServiceState(int simId) {
        Method getServiceStateMethod = getMethodViaReflection(mTelephonyManager.getClass(), "getServiceStateForSubscriber", new Class[]{Integer.TYPE});
        if (getServiceStateMethod != null) {
            try {
                ServiceState serviceState = (ServiceState) getServiceStateMethod.invoke(mTelephonyManager, simId);
                return serviceState;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * On Android N and later the public default data subscription id is compared with
     * operatorSimId. On 5.1 to 6.x the int reflective lookup is tried first, and if it does not
     * give a value above -1, the long one is tried. Before 5.1, and when every attempt fails, the
     * result is false. Example: the default data id is 4 and operatorSimId is 4, so the result is
     * true.
     */
    public boolean isEnabledDataUsingOperatorSim() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            int defaultDataSubscriberId;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                defaultDataSubscriberId = SubscriptionManager.getDefaultDataSubscriptionId();
                return defaultDataSubscriberId == getOperatorSimId();
            }
            try {
                defaultDataSubscriberId = getDefaultDataSubIdInt();
                // -1 from the int helper means the lookup failed, so the result is not decided
                // here and control falls through to the long attempt.
                if (defaultDataSubscriberId > -1) {
                    return defaultDataSubscriberId == getOperatorSimId();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                long defaultDataSubscriberIdLong = getDefaultDataSubIdLong();
                if (defaultDataSubscriberIdLong > -1) {
                    if (defaultDataSubscriberIdLong == getOperatorSimId()) {
                        return true;
                    }
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * Looks up the no-argument static getDefaultDataSubId and invokes it with a null receiver. The
     * (int) cast unboxes the returned Integer.
     */
    @SuppressLint({"NewApi"})
    private int getDefaultDataSubIdInt() {
        //only called on Android 5.1 up to 6.x
        Method getDefaultDataSubIdMethod = null;
        try {
            getDefaultDataSubIdMethod = getMethodViaReflection(
                    Class.forName("android.telephony.SubscriptionManager"),
                    "getDefaultDataSubId",
                    null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (getDefaultDataSubIdMethod != null) {
            try {
                return (int) getDefaultDataSubIdMethod.invoke(null, (Object[]) null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return -1;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * The (long) cast needs the returned object to be a Long. Any other type throws here, and the
     * caller's catch then leads to false.
     */
    @SuppressLint({"NewApi"})
    private long getDefaultDataSubIdLong() {
        //only called on Android 5.1 up to 6.x
        Method getDefaultDataSubIdMethod = null;
        try {
            getDefaultDataSubIdMethod = getMethodViaReflection(
                    Class.forName("android.telephony.SubscriptionManager"),
                    "getDefaultDataSubId",
                    null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (getDefaultDataSubIdMethod != null) {
            try {
                return (long) getDefaultDataSubIdMethod.invoke(null, (Object[]) null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return -1;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Expects getSubId to return long[] and takes its first element. A null array gives -1. An
     * int[] result, an empty array, or an id beyond int range all throw, and the exception is
     * caught, so the result is -1.
     */
    private int getLongSimID(int simSlotId) {
        long simId = -1;
        try {
            Class<?> c = Class.forName("android.telephony.SubscriptionManager");
            Method getSubscriberIdMethod = c.getMethod("getSubId", Integer.TYPE);
            long[] ids = (long[])getSubscriberIdMethod.invoke(null, simSlotId);
            if (ids != null) {
                simId = ids[0];

                return Integer.parseInt(simId+"");
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Expects getSubId to return int[] and takes its first element. A null or empty array, a
     * long[] result, or a missing method all land in a catch, which logs the error and returns -1.
     */
    private int getIntSimID(int simSlotId) {
        int simId = -1;
        try {
            Class<?> c = Class.forName("android.telephony.SubscriptionManager");
            Method getSubscriberIdMethod = c.getMethod("getSubId", Integer.TYPE);
            int[] ids = (int[])getSubscriberIdMethod.invoke(null, simSlotId);
            simId = ids[0];

            return Integer.parseInt(simId+"");
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            BralatroTools.logError(BralatroTelephonyManager.class.getName(), e.toString());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            BralatroTools.logError(BralatroTelephonyManager.class.getName(), e.toString());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            BralatroTools.logError(BralatroTelephonyManager.class.getName(), e.toString());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            BralatroTools.logError(BralatroTelephonyManager.class.getName(), e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            BralatroTools.logError(BralatroTelephonyManager.class.getName(), e.toString());
        }

        return -1;
    }

    /**
     * Looks up methodName taking one int and returns its raw result for the caller to cast.
     * Returns null when the method is missing or its invocation fails.
     */
    private Object callReflectionIntSimMethod(String methodName, int simId) {
        Method getSimOperatorMethod = getMethodViaReflection(mTelephonyManager.getClass(), methodName, new Class[]{Integer.TYPE});
        if (getSimOperatorMethod != null) {
            try {
                Object simOperator = getSimOperatorMethod.invoke(mTelephonyManager, simId);
                return simOperator;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Same lookup for an overload taking a long. simId is widened, so 3 becomes 3L and -1 becomes
     * -1L.
     */
    private Object callReflectionLongSimMethod(String methodName, int simId) {
        Method getSimOperatorMethod = getMethodViaReflection(mTelephonyManager.getClass(), methodName, new Class[]{long.class});
        if (getSimOperatorMethod != null) {
            try {
                Object simOperator = getSimOperatorMethod.invoke(mTelephonyManager, (long)simId);
                return simOperator;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }
}
