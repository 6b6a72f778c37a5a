/*
 * Only two values exist, so a switch over Reason covers every expiry case.
 */
package com.meltario.vpn.core.data.campaign;

/**
 * Why a campaign offer expired: its time ran out or its data allowance was used up.
 */
public enum Reason {
    TIME_LIMIT, DATA_LIMIT
}
