package com.cisco.scmscm.adapters.custom;
