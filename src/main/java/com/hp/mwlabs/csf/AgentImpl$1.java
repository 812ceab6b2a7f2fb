package com.hp.mwlabs.csf;

class AgentImpl$1
{
}
