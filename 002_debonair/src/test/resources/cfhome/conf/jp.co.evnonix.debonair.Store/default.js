{"resource": {"hooked": {"hook": [
	{"className": "jp.co.evnonix.debonair.RecordingHooks$Legacy"},
	{"className": "jp.co.evnonix.debonair.RecordingHooks$Mongo"},
	{"className": "jp.co.evnonix.debonair.RecordingHooks$Simple"}
]}}}
