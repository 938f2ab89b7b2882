{"resource": {
	"transaction": {"hook": [
		{"className": "net.belvilia.montblanc.TransactionPostHook"},
		{"className": "net.belvilia.montblanc.DeleteHook"}
	]},
	"job": {"hook": [{"className": "net.belvilia.montblanc.DeleteHook"}]},
	"proc": {"hook": [{"className": "net.belvilia.montblanc.ProcPostHook"}]}
}}
