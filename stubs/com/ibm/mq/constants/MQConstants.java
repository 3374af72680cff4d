/*
 * STAND-IN for IBM MQ classes for Java (com.ibm.mq.allclient): only the constants that this
 * project uses. See the README for how the real client takes its place.
 */
package com.ibm.mq.constants;

public interface MQConstants
{
  int MQCC_FAILED = 2;

  int MQRC_NO_MSG_AVAILABLE = 2033;
  int MQRC_Q_FULL = 2053;
  int MQRC_Q_MGR_NAME_ERROR = 2058;
  int MQRC_UNKNOWN_OBJECT_NAME = 2085;
  int MQRC_RESOURCE_PROBLEM = 2102;
  int MQRC_FORMAT_ERROR = 2110;

  int MQPER_PERSISTENT = 1;
  int MQPER_PERSISTENCE_AS_Q_DEF = 2;

  int MQOO_INPUT_SHARED = 2;
  int MQOO_OUTPUT = 16;
  int MQOO_FAIL_IF_QUIESCING = 8192;

  int MQSO_NON_DURABLE = 0;
  int MQSO_CREATE = 2;
  int MQSO_MANAGED = 32;
  int MQSO_FAIL_IF_QUIESCING = 8192;

  int MQTOPIC_OPEN_AS_SUBSCRIPTION = 1;
  int MQTOPIC_OPEN_AS_PUBLICATION = 2;

  String MQFMT_NONE = "        ";
  String MQFMT_STRING = "MQSTR   ";
}
