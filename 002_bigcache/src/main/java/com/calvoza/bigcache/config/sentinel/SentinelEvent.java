/*
 * Sentinel event names, where toString yields the Pub/Sub channel name used for subscribing.
 */
package com.calvoza.bigcache.config.sentinel;

public enum SentinelEvent {
	p_reset_master, p_slave, p_failover_state_reconf_slaves, p_failover_detected, p_slave_reconf_sent, p_slave_reconf_inprog, p_slave_reconf_done, m_dup_sentinel, p_sentinel, p_sdown, m_sdown, p_odown, m_odown, p_new_epoch, p_try_failover, p_elected_leader, p_failover_state_select_slave, no_good_slave, selected_slave, failover_state_send_slaveof_noone, failover_end_for_timeout, failover_end, p_switch_master, p_tilt, m_tilt;
	
	@Override
	public String toString() {
		String s = super.toString();
		// Prefixes are replaced before underscores: p_switch_master becomes "+switch-master",
		// m_sdown becomes "-sdown".
		return s.replaceAll("^m_", "-").replaceAll("^p_", "+").replaceAll("_", "-");
	}
}
